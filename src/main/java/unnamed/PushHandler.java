/*
 * Turns a push-notification link such as play/cid=7/listid=2/listtype=x/start=0/end=10 into a
 * play, download or playlist-open action. handlePush picks the action from the stored campaign and
 * the first link segment. dispatchAction parses the key=value segments and routes to the loaded
 * home page, to a container request or to a direct clip-access request. Async callbacks then play,
 * download or open the clip they find. The context and progress dialog set in handlePush are
 * shared fields read by later steps and callbacks, and the home paths cast the context to
 * HomeActivity.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpResponseHandler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.UAirship;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.PlaylistActivity;
import com.obbeno.primeapp.activities.VideoActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.xmlmodels.Category;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.ClipAccessResponse;
import com.obbeno.primeapp.xmlmodels.Container;
import com.obbeno.primeapp.xmlmodels.ContainerRsp;
import com.obbeno.primeapp.xmlmodels.HomePage;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class PushHandler {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static PushHandler instance;

    /**
     * Replaced on every handlePush call, so callbacks still pending from an earlier link use the
     * most recent context; it must be a HomeActivity for hometab, homescroll and myvideos links.
     */
    private Context context;

    /**
     * Dialog from the latest showProgress; several steps of one link may dismiss it, for example
     * right after dispatch and again in a container callback.
     */
    private ProgressDialog progressDialog;

    /**
     * Fetched once when the singleton is built; used for download status, starting downloads and
     * the local download directory.
     */
    private DownloadManager downloadManager = DownloadManager.getInstance();

    private final String tag = PushHandler.class.getSimpleName();

    private PushHandler() {
    }

    public static PushHandler getInstance() {
        if (instance == null) {
            instance = new PushHandler();
        }
        return instance;
    }

    /**
     * Handles a push notification link.
     */
    public void handlePush(String link, Context context) {
        DebugLog.logWarningTag(tag, "handelPush link "+link);
        try {
            // Empty links are ignored without building a dialog; otherwise the context is stored
            // first because showProgress builds the dialog from it.
            if (!StringUtils.isEmpty(link)) {
                this.context = context;
                showProgress();
                // Drops one leading slash so split does not yield an empty first segment:
                // "/play/cid=7" gives the segments play and cid=7, with action play.
                link = ((link.startsWith("/")) ? link.substring(1) : link );
                String elements[] = link.split("/");
                // A link needs at least one parameter segment after the action; a lone action does
                // nothing more.
                if(elements.length > 1) {
                    DebugLog.logWarningTag(tag, "handelPush length "+elements.length);
                    String action = "" + elements[0];
                    DebugLog.logWarningTag(tag, "handelPush action " + action);
                    DebugLog.logWarningTag(tag, ObbenoPrime.getInstance().getCampaign());
                    // Entered for any non-empty campaign unless it equals, ignoring case, both the
                    // id_play string and "play", so the later branches run when the campaign is
                    // empty or matches both. Inside, a download or my-videos campaign wins over
                    // the action, and any other campaign falls back to the play and open prefixes
                    // of the action.
                    if (!ObbenoPrime.getInstance().getCampaign().isEmpty() && ( !ObbenoPrime.getInstance().getCampaign().equalsIgnoreCase(context.getResources().getString(R.string.id_play)) || !ObbenoPrime.getInstance().getCampaign().equalsIgnoreCase("play"))) {
                        if (ObbenoPrime.getInstance().getCampaign().equalsIgnoreCase(context.getResources().getString(R.string.id_download)) || ObbenoPrime.getInstance().getCampaign().equalsIgnoreCase("download")) {
                            dispatchAction(elements, action, true, false);
                        } else if (ObbenoPrime.getInstance().getCampaign().equalsIgnoreCase(context.getResources().getString(R.string.id_my_videos)) || ObbenoPrime.getInstance().getCampaign().equalsIgnoreCase("myvideos")) {
                            ((HomeActivity) context).selectLastPage();
                        } else if (action.startsWith("play")) {
                            dispatchAction(elements, action, false, false);
                        } else if (ObbenoPrime.getInstance().getCampaign().equalsIgnoreCase(context.getResources().getString(R.string.id_open_playlist)) || action.startsWith("open")) {
                            dispatchAction(elements, action, false, true);
                        }
                        // Runs as soon as dispatch returns, which for container and clip-access
                        // paths is before their async reply arrives; those callbacks call
                        // dismissProgress again, which only acts on a non-null dialog and swallows
                        // errors.
                        dismissProgress();
                    } else if (ObbenoPrime.getInstance().getCampaign().equalsIgnoreCase(context.getResources().getString(R.string.id_play)) || ObbenoPrime.getInstance().getCampaign().equalsIgnoreCase("play") || action.startsWith("play")) {
                        dispatchAction(elements, action, false, false);
                    } else if (action.startsWith("open")) {
                        dispatchAction(elements, action, false, true);
                    } else if (action.startsWith("download")) {
                        dispatchAction(elements, action, true, false);
                    }
                }

            }
        } catch (Exception e) {
            // Failures from the play paths, such as a non-numeric listid, start or end, or an
            // out-of-range list index, end here and are only logged.
            DebugLog.logDebugTag(tag, "handlePush ecxeption here "+e.getMessage());
        }
    }

    /**
     * Collects the key=value segments after the action into a map. Only the first two parts of a
     * split are kept, so title=a=b stores a. A segment such as cid= is skipped because split drops
     * trailing empty strings, so stored values are never empty, and a repeated key keeps its last
     * value.
     */
    private void dispatchAction(String[] elements, String action, boolean isDownload, boolean isPlaylist) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        String kv[] = null;
        for (int i=1; i<elements.length; i++) {
            kv = elements[i].split("=");
            if(kv.length > 1) {
                params.put(kv[0], kv[1]);
            }
        }

        // Unless listtype is hometab or homescroll, locating a clip in a list needs cid, listid,
        // listtype, start and end; if one is missing but cid is present, the clip is fetched
        // directly. Example: play/cid=77/title=Foo calls fetchClipAccess("77", false, "Foo").
        // Without cid, routing continues below with whatever keys exist.
        if((StringUtils.isEmpty(params.get("cid")) || StringUtils.isEmpty(params.get("listid"))
                || StringUtils.isEmpty(params.get("listtype")) || StringUtils.isEmpty(params.get("start"))
                || StringUtils.isEmpty(params.get("end"))) && !"hometab".equals(params.get("listtype"))
                && !"homescroll".equals(params.get("listtype"))){
            DebugLog.logWarningTag(tag, "handelPush parameters missing.. " + action);
            if (params.get("cid") != null) {
                fetchClipAccess(params.get("cid"), isDownload, params.get("title"));
                return;
            }
        }
        // hometab and homescroll read the home page already held by HomeActivity; any other
        // listtype, or none, goes through a container request, which is the only path that honours
        // isPlaylist.
        if ("hometab".equals(params.get("listtype"))) {
            playFromHome(params, isDownload);
        }else if("homescroll".equals(params.get("listtype"))){
            playFromHomeScroll(params, isDownload);
        }else {
            playFromMap(params, isDownload, isPlaylist);
        }
    }

    /**
     * Treats listid as a zero-based index into the home page categories and searches each
     * container of that category for a clip whose id equals cid; matches are played with isShared
     * false, unlike the request paths.
     */
    private void playFromHome(Map<String, String> params, boolean isDownload) throws Exception {
        HomePage page = ((HomeActivity) context).getHomePage();
        int listIndex = Integer.parseInt(params.get("listid"));
        List<Container> containerList = page.getBody().getCategories().get(listIndex).getContainer();
        for (int i = 0; i < containerList.size(); i++) {

            String idToPlay = params.get("cid");
            List<Clip> clipList = containerList.get(i).getClip();
            for (int j = 0;j<clipList.size();j++) {
                Clip clipFound =  clipList.get(j);
                DebugLog.logWarningTag(tag, "playFromHome idToPlay " + idToPlay);
                DebugLog.logWarningTag(tag, "playFromHome clipFound " + clipFound.getId());
                if(clipFound.getId().equals(idToPlay)) {
                    DebugLog.logWarningTag(tag, "playFromHome callToPlay " + clipFound.toString());
                    if (isDownload) {
                        downloadClip(clipFound, containerList.get(i));
                    } else {
                        playClip(clipFound, containerList.get(i), false);
                    }
                    // Leaves only the clip loop, so a cid present in several containers is played
                    // or downloaded once per container.
                    break;
                }
            }
        }
        // Dismisses the dialog whether or not a match was found.
        dismissProgress();
    }

    /**
     * Asks BillingManager whether the clip may be used. Only result codes 0 and 3 continue to the
     * download; any other code records the failure through ObbenoUtils, which needs the context to
     * be an Activity.
     */
    private void downloadClip(final Clip clip, final Container container) {
        BillingManager.getInstance().playOrDownload(context, clip, new ResultListener() {
            @Override
            public void onResult(int code, String message) {
                try {
                    if ((code == 3 || code == 0) && clip != null) {
                        DownloadState status = downloadManager.getStatus(clip);
                        // If this clip is already downloading, downloads are paused and the method
                        // stops instead of starting a second download.
                        if (status != null && (status == DownloadState.DOWNLOADING)) {
                            downloadManager.pauseDownloads();
                            return;
                        }
                        // Derives a tracking category from the container id, lowercased with
                        // spaces removed: "Top Movies" gives "topmovies". A null container, as
                        // passed by fetchClipAccess, throws inside the try and leaves "unknown".
                        String category = "unknown";
                        try {
                            String categoryName = container.getId();
                            if(categoryName!=null)
                            {
                                category = categoryName.toLowerCase();
                                category = category != null ? category
                                        .replace(" ", "") : "unknown";
                            }
                        } catch (Exception ex) {
                            category = "unknown";
                        }
                        // When startDownload returns false the clip is added to the manager
                        // instead; either way the download state is refreshed afterwards.
                        if (!downloadManager.startDownload(clip, context,
                                TrackingConstants.PLAYER, category,
                                null, false)) {
                            downloadManager.addClip(clip, context);
                        }
                        downloadManager.updateDownloadState();
                    } else {
                        ObbenoUtils.registerActivity("VideoNewActivity - suscribe failed", (Activity) context);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.logDebugTag(tag, "onClick DownloadButton >> " + e.getMessage());
                }
            }

        });
    }

    /**
     * Builds a placeholder Clip that describes the list rather than the target: its id is listid,
     * its variation is listtype and its title comes from the link. A missing start or end defaults
     * to 0; a non-numeric value throws NumberFormatException up to handlePush.
     */
    private void playFromMap(Map<String, String> params, boolean isDownload, boolean isPlaylist) throws Exception {
        Clip clip = new Clip();
        if (params.get("listid") != null){
            clip.setId(params.get("listid"));
        }
        if (params.get("listtype") != null) {
            clip.setVariation(params.get("listtype"));
        }
        int start = 0;
        if (params.get("start") != null) {
            start = Integer.parseInt(params.get("start"));
        }
        int end = 0;
        if (params.get("end") != null) {
            end = Integer.parseInt(params.get("end"));
        }
        if (params.get("title") != null){
            clip.setTitle(params.get("title"));
        }
        DebugLog.logWarningTag(tag, "handelPush requestingContainer " + clip.getId());
        // cid travels separately as the id to match among the returned clips.
        requestContainer(clip, start, end, params.get("cid"), isDownload, isPlaylist);
    }

    /**
     * As in playFromHome, listid is an index into the home page categories, but here the home page
     * only maps that index to the category id, which becomes the list id of a filtered container
     * request.
     */
    private void playFromHomeScroll(Map<String, String> params, boolean isDownload) throws Exception{
        HomePage page = ((HomeActivity) context).getHomePage();
        int listIndex = Integer.parseInt(params.get("listid"));
        Category category = page.getBody().getCategories().get(listIndex);
        Clip clip = new Clip();
        if (params.get("listid") != null){
            clip.setId(category.getId());
        }
        int start = 0;
        if (params.get("start") != null) {
            start = Integer.parseInt(params.get("start"));
        }
        int end = 0;
        if (params.get("end") != null){
            end = Integer.parseInt(params.get("end"));
        }
        DebugLog.logWarningTag(tag, "handelPush requestingFilteredContainer " + clip.getId());
        requestFilteredContainer(clip, start, end, params.get("cid"), isDownload);
    }

    /**
     * Opens PlaylistActivity with the placeholder list clip, not a clip from the response, and
     * always marks it episodic.
     */
    private void openPlaylist(Clip clip) {
        Intent intent = new Intent(context, PlaylistActivity.class);
        intent.putExtra("clip", clip);
        intent.putExtra("isEpisodic", true);
        context.startActivity(intent);
    }

    /**
     * Loads the list named by the placeholder clip's id and variation, passing start and end as
     * strings. On success it either opens the playlist or scans the returned clips for idToPlay.
     * Every matching clip is acted on, since the loop has no break. Success and failure both
     * dismiss the dialog, and exceptions while handling success are only logged.
     */
    private void requestContainer(final Clip clip, int start, int end, final String idToPlay, final boolean isDownload, final boolean isPlaylist) throws Exception{
        new ContainerApi().loadPageList(clip.getId(), clip.getVariation(), start+"", end+"",
                new ContainerListener() {
                    @Override
                    public void onSuccess(ContainerRsp containerRsp) {
                        DebugLog.logWarningTag(tag, "handelPush containerReq success " + containerRsp.toString());

                        try {
                            if(containerRsp.getContainer() != null) {

                                Container container = containerRsp.getContainer();
                                DebugLog.logWarningTag(tag, "containerReq success container " + container);

                                List<Clip> clipList = container.getClip();
                                DebugLog.logWarningTag(tag, "containerReq success clipList " + clipList +" : "+ clipList.size());
                                // For playlist links a non-null container is enough; its clips are
                                // not matched.
                                if(isPlaylist){
                                    try {
                                        openPlaylist(clip);
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }else {
                                    for(int i =0;i<clipList.size();i++){
                                        Clip clipFound =  clipList.get(i);
                                        DebugLog.logWarningTag(tag, "containerReq idToPlay " + idToPlay);
                                        DebugLog.logWarningTag(tag, "containerReq clipFound " + clipFound.getId());
                                        if(clipFound.getId().equals(idToPlay)){
                                            DebugLog.logWarningTag(tag, "containerReq callToPlay " + clipFound.toString());
                                            if (isDownload) {
                                                downloadClip(clipFound, container);
                                            } else {
                                                // isShared is true on this path, unlike
                                                // playFromHome.
                                                playClip(clipFound, container, true);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch(Exception ex) {
                            DebugLog.logWarningTag(tag, "containerReq ex " + ex.getMessage());
                        }
                        dismissProgress();
                    }

                    @Override
                    public void onFailure(ContainerRsp containerRsp) {
                        try {
                            dismissProgress();
                        } catch(Exception ex) {

                        }
                    }
                });
    }

    /**
     * Same flow as requestContainer for homescroll links, but it calls loadPage with the category
     * id and two empty arguments and has no playlist option.
     */
    private void requestFilteredContainer(final Clip clip, int start, int end, final String idToPlay, final boolean isDownload) throws Exception {
        new ContainerApi().loadPage(clip.getId(), "", "", start+"", end+"",
                new ContainerListener() {
                    @Override
                    public void onSuccess(ContainerRsp containerRsp) {
                        DebugLog.logWarningTag(tag, "handelPush containerReq success " + containerRsp.toString());
                        try {
                            if(containerRsp.getContainer() != null) {

                                Container container = containerRsp.getContainer();
                                DebugLog.logWarningTag(tag, "filteredContainerRequest success container " + container);

                                List<Clip> clipList = container.getClip();
                                DebugLog.logWarningTag(tag, "filteredContainerRequest success clipList " + clipList +" : "+ clipList.size());

                                for(int i =0;i<clipList.size();i++){
                                    Clip clipFound =  clipList.get(i);
                                    DebugLog.logWarningTag(tag, "filteredContainerRequest idToPlay " + idToPlay);
                                    DebugLog.logWarningTag(tag, "filteredContainerRequest clipFound " + clipFound.getId());
                                    if(clipFound.getId().equals(idToPlay)){
                                        DebugLog.logWarningTag(tag, "filteredContainerRequest callToPlay " + clipFound.toString());
                                        if (isDownload) {
                                            downloadClip(clipFound, container);
                                        } else {
                                            playClip(clipFound, container, true);
                                        }
                                    }
                                }
                            }
                        } catch(Exception ex) {
                            DebugLog.logWarningTag(tag, "filteredContainerRequest ex " + ex.getMessage());
                        }
                        dismissProgress();
                    }

                    @Override
                    public void onFailure(ContainerRsp containerRsp) {
                        try {
                            dismissProgress();
                        } catch(Exception ex) {

                        }
                    }
                });
    }

    /**
     * A clip whose download finished plays from the local file; any other state, including no
     * record, is handed to BillingManager.playClipWithoutCallback with
     * TrackingConstants.NOTIF_PAGE as the page.
     */
    private void playClip(final Clip clip, Container container, boolean isShared) throws Exception{
        DownloadState status = downloadManager.getStatus(clip);
        if(status != null && status == DownloadState.SUCCESSFUL){
            openLocalVideo(clip);
        } else {
            BillingManager.getInstance().playClipWithoutCallback(context, clip, isShared, container
                    , TrackingConstants.NOTIF_PAGE);
        }
    }

    private void openLocalVideo(Clip clip) {
        //Playing local file
        Intent intent = new Intent(context, VideoActivity.class);
        // The path is the download directory followed directly by the clip id and .3gp, so it
        // relies on getDownloadDir() ending in a separator: directory "/d/" and id "42" give
        // "/d/42.3gp".
        String fileName = downloadManager.getClipStore().getDownloadDir() + clip.getId() + ".3gp";
        DebugLog.logWarningTag(tag, "opening local file:" + fileName);
        intent.putExtra("video_url", fileName);
        intent.putExtra("lock_landscape", true);
        intent.putExtra("pageid", TrackingConstants.NOTIF);
        intent.putExtra("clip_title", clip.getTitle());
        intent.putExtra("clip", clip);
        context.startActivity(intent);
    }

    /**
     * Builds the dialog with LoadingDialog.create and makes it ignore outside touches; the cancel
     * listener is replaced by one that does nothing, so cancelling starts no follow-up. Any
     * failure is swallowed so link handling continues.
     */
    private void showProgress() {
        try {
            progressDialog = LoadingDialog.create(context);
            progressDialog.setOnCancelListener(null);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Handles a null dialog and repeated calls, since several steps of one link may dismiss the
     * same dialog.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Adds a tag to the Urban Airship push tags, URL-encoded in UTF-8, so "my tag" is stored as
     * "my+tag". The current tag set is read, extended and written back with setTags. An empty tag
     * is ignored, and any failure is only logged.
     */
    public void addPushTag(String pushTag) {
        if(!StringUtils.isEmpty(pushTag)) {
            try {
                Set<String> tags = new HashSet<String>();
                tags = UAirship.shared().getPushManager().getTags();
                tags.add(URLEncoder.encode(pushTag, "UTF-8"));
                UAirship.shared().getPushManager().setTags(tags);
                DebugLog.logWarningTag(tag, "New tag added to urban - " + pushTag);
            } catch (Exception e) {
                DebugLog.logWarningTag(tag, "Exception while sending push-tag: " + pushTag + " e:" + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Used for clips built from a clip-access reply. It pauses background music first, then plays
     * a finished download locally or opens VideoNewActivity with the clip flagged as coming from a
     * notification. The page id "notif" is the same value as TrackingConstants.NOTIF.
     */
    private void openNotificationClip(Clip clip) {
        // pause the background music
        ObbenoUtils.pauseMusic();

        DownloadState status = downloadManager.getStatus(clip);
        if (status != null && status == DownloadState.SUCCESSFUL) {
            openLocalVideo(clip);
        } else {
            Intent intent = new Intent(context, VideoNewActivity.class);
            Bundle args = new Bundle();
            args.putSerializable("clip", clip);
            args.putBoolean("isEpisodic", false);
            args.putString("pageid", "notif");
            args.putBoolean("isFromNotification", true);
            intent.putExtras(args);
            context.startActivity(intent);
        }
    }

    /**
     * Requests access data for a single clip id when the link lacks list details. The reply bytes
     * are decoded with the platform default charset and parsed as XML by Simple XML into
     * ClipAccessResponse. A new Clip is then built from cid, the optional title and the response
     * fields.
     */
    private void fetchClipAccess(final String cid, final boolean isDownload, final String title) {
        ClipAccessClient clipAccessClient = new ClipAccessClient();

        clipAccessClient.requestClip(clipAccessClient.createClipParams(cid), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] files) {
                String result = new String(files);
                Serializer serializer = new Persister();
                try {
                    ClipAccessResponse response = serializer.read(ClipAccessResponse.class, result);
                    Clip clip = new Clip();
                    clip.setId(cid);
                    if(!StringUtils.isEmpty(title)){
                        clip.setTitle(title);
                    }
                    // Completeness is stored in its string form.
                    clip.setComplete(response.isComplete()+"");
                    // Each optional field is copied only when present, so absent fields keep the
                    // Clip's own defaults.
                    if (response.getUrlPath() != null){
                        clip.setUrlPath(response.getUrlPath());
                    }
                    if (response.getArgs() != null){
                        clip.setArgs(response.getArgs());
                    }
                    if (response.getHlsfile() != null){
                        clip.setHlsFile(response.getHlsfile());
                    }
                    if (response.getTdirforwhole() != null){
                        clip.settDirForWhole(response.getTdirforwhole());
                    }
                    if(response.getPrefixforwhole() != null){
                        clip.setPrefixForWhole(response.getPrefixforwhole());
                    }
                    // A duration that is not a whole number is ignored, and the rest of the clip
                    // is still used.
                    try {
                        if (response.getDuration() != null) {
                            clip.setDuration(Integer.parseInt(response.getDuration()));
                        }
                    } catch (Exception ex) {
                    }

                    if(response.getTur() != null){
                        clip.setTur(response.getTur());
                    }

                    if (response.getProfileforwhole() != null){
                        clip.setProfileForWhole(response.getProfileforwhole());
                    }

                    // Downloads pass a null container, so the tracking category becomes "unknown".
                    if (isDownload) {
                        downloadClip(clip, null);
                    } else {
                        openNotificationClip(clip);
                    }
                    dismissProgress();

                } catch (Exception ex) {
                    // On a parse failure the clip is neither played nor downloaded; only the error
                    // is logged.
                    DebugLog.logWarningTagWithError(tag, "", ex);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] error, Throwable exception) {
                // Only the status code is logged.
                DebugLog.logWarningTag(tag, "onFailure " +statusCode);
            }
        });
    }
}
