/*
 * Coordinates clip downloads through one shared instance. It holds a single current ClipDownloader
 * plus queued, completed and failed lists, restores them from the clip table when the instance is
 * created, and runs tasks one at a time. A start request logs an analytics event, then reuses a
 * known task, requeues a failed one, or posts work to the Handler. That work picks a quality, from
 * a dialog or the stored configuration, and fetches clip metadata over HTTP before enqueuing the
 * clip. Each ClipDownloader reports back through the DownloadListener methods here, which update
 * the lists, retry errors and pull the next queued task before passing the event to registered
 * listeners. updateDownloadState decides, from network, device type and the Wi-Fi-only setting,
 * whether the static paused flag blocks automatic starts.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpResponseHandler;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nexstreaming.nexplayerengine.NexPlayer;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.Events;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.ormmodels.VideoSession;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.ClipRsp;

import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Manages clip downloads: queueing, progress, retries and persistence.
 */
public class DownloadManager implements DownloadListener {
    private static final String TAG = DownloadManager.class.getSimpleName();
    /**
     * Shared instance. initialize and initDefault replace it wholesale, so queues, listeners and
     * callbacks held by the previous object are dropped.
     */
    private static DownloadManager instance;
    /**
     * Static, so it outlives a replaced instance. pauseAll and the Wi-Fi-only rule in
     * updateDownloadState set it, and every branch of updateDownloadState that allows a start
     * clears it. onStatusChanged reads it to decide whether the next queued task is taken after
     * one finishes.
     */
    private static boolean downloadsPaused = false;
    /**
     * Most recent insufficient-space dialog built by showInsufficientSpaceDialog.
     */
    MessageDialog messageDialog;
    /**
     * Set through setActivity. Dialog theming uses it, and a successful download casts it to
     * HomeActivity, so it must be set before either happens.
     */
    private Activity activity;
    /**
     * Supplies destination paths in enqueueClip; isReady treats a null store as not ready.
     */
    private DownloadOptions clipStore;
    /**
     * Each event is forwarded to these after the manager's own handling; null entries are skipped
     * and duplicates are each notified.
     */
    private ArrayList<DownloadListener> listeners = new ArrayList<DownloadListener>();
    /**
     * The only task that may run. It stays set after its download ends until onStatusChanged or
     * deleteClip clears or replaces it, and loadFromDatabase seeds it from a clip stored as
     * DOWNLOADING.
     */
    private ClipDownloader currentTask;
    /**
     * Latches after the first insufficient-space dialog shown by startNextDownload or
     * onDecrypting, so those two paths show it once per instance. The other callers of
     * showInsufficientSpaceDialog do not check it.
     */
    private boolean messageShown = false;
    private ContainerCallback observer = null;
    /**
     * Waiting tasks, taken from the head. pauseDownloads and moveToFront put a task at the head;
     * new clips, retries and requeued failures go to the tail.
     */
    private LinkedList<ClipDownloader> queuedTasks = new LinkedList<ClipDownloader>();
    /**
     * Finished tasks; startDownload ignores clips found here, and the downloaded-path and clip
     * getters read only this list.
     */
    private LinkedList<ClipDownloader> completedTasks = new LinkedList<ClipDownloader>();
    /**
     * Tasks that ran out of error retries; startDownload moves them back to the queue.
     */
    private LinkedList<ClipDownloader> failedTasks = new LinkedList<ClipDownloader>();
    /**
     * ActionListener from the latest startDownload overload that takes one. notifyCallbacks sends
     * it action 1 whenever a clip becomes queued.
     */
    private ActionListener callback;
    /**
     * Clips bucketed by categorizeClip. This class only appends to these lists, and
     * getClipsByCategory hands out the live lists.
     */
    private List<Clip> primaryClips = new ArrayList<Clip>();
    private List<Clip> secondaryClips = new ArrayList<Clip>();
    private List<Clip> tertiaryClips = new ArrayList<Clip>();
    /**
     * Bound to the Looper of the thread that constructs the manager. startDownload posts its
     * quality and space checks here because they may show dialogs.
     */
    private Handler handler = new Handler();
    /**
     * Receives onFail(categoryId) when caching is enabled, from enqueueClip and from
     * fetchClipInfo's category path; it must be set before those run.
     */
    private HomeActivity.Callback homeCallback;
    /**
     * pageId and containerId come from the latest startDownload and feed the analytics strings.
     * trigger and searchKey are overwritten only by the nine-argument overload, so they carry over
     * into later calls of the shorter overloads.
     */
    private String pageId;
    private String trigger;
    private String searchKey;
    private String containerId;
    /**
     * Flipped on each click of the quality dialog's checkbox.
     */
    private boolean qualityToggled = false;
    /**
     * Set by updateQualityLabels when even SD does not fit. The dialog's positive button then only
     * closes it instead of starting a download.
     */
    private boolean dismissPending = false;
    /**
     * Error retry count per task, keyed by the ClipDownloader object itself. Iterators of a
     * ConcurrentHashMap tolerate removal while the key set is being walked, which resetProgress
     * relies on.
     */
    Map<ClipDownloader, Integer> retryCounts = new ConcurrentHashMap<ClipDownloader, Integer>();

    public void setObserver(ContainerCallback observer) {
        this.observer = observer;
    }

    /**
     * Creates the default instance on first use, which also reads the whole clip table on the
     * calling thread.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            initDefault();
        }
        return instance;
    }

    /**
     * True only once an instance exists and has a clip store; unlike getInstance it never creates
     * one.
     */
    public static boolean isReady() {
        return (instance != null) && (getInstance().getClipStore() != null);
    }

    /**
     * Start the download manager with the given clip store
     */
    public static void initialize(DownloadOptions clipStore) {
        // Assigning the field first matters: the following calls go through getInstance, which
        // would otherwise build a second, default instance.
        instance = new DownloadManager();
        getInstance().setClipStore(clipStore);
        getInstance().loadFromDatabase();
        DebugLog.logWarningTag(TAG, "loaded clips from db");
    }

    /**
     * Create the download manager with the default clip store
     */
    public static void initDefault() {
        // The field must be set before the getInstance calls below, or getInstance would re-enter
        // initDefault without end.
        instance = new DownloadManager();
        getInstance().setClipStore(DownloadOptions.createDefault());
        getInstance().loadFromDatabase();
        DebugLog.logWarningTag(TAG, "loaded clips from db");
    }

    /**
     * returns the assigned clip store
     *
     * @return DownloadOptions
     */
    public DownloadOptions getClipStore() {
        return clipStore;
    }

    public void setClipStore(DownloadOptions clipStore) {
        this.clipStore = clipStore;
    }

    /**
     * Listeners are held until removed; adding the same one twice makes it hear every event twice.
     */
    public void addListener(DownloadListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(DownloadListener listener) {
        this.listeners.remove(listener);
    }

    // notify local callback and ui callback
    private void notifyCallbacks() {
        // Sends action 1 with no payload to the action listener, then tells the container observer
        // that loading finished; either may be unset and is then skipped.
        if (callback != null)
            callback.onAction(1, null);
        if (observer != null)
            observer.onLoadFinished();
    }

    /**
     * Asks for HD or SD before a download starts. It pauses the player while the dialog shows and
     * resumes it on dismiss unless skipResume is set. The flag is cleared first, because
     * updateQualityLabels at the end may set it again for this dialog.
     */
    protected void showQualityDialog(final Clip clip, final Context context, final NexPlayer player,final boolean skipResume) {
        dismissPending = false;
        final QualityDialog.Builder builder = new QualityDialog.Builder(context);
        builder.setTitle("Download Quality");
        builder.setMessage("Select download quality of the videos")
                .setPositiveButton("DONE", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When nothing fits, the button reads OK and only closes the dialog; the
                        // flag is reset so a later press behaves normally.
                        if (dismissPending) {
                            dismissPending = false;
                            dialog.dismiss();
                            return;
                        }
                        String quality;
                        // A checked switch means low quality. Quality 0 is SD and 1 is HD,
                        // matching the checks elsewhere where getVideoDownloadQuality() == 1 picks
                        // the HD size.
                        if (builder.getSwitchButton().isChecked()) {
                            clip.setQuality(0);
                            quality = "low";
                        } else {
                            clip.setQuality(1);
                            quality = "hi";
                        }
                        // The remember checkbox stores the choice and sets the quality option to 1
                        // on the shared configuration, then saves it. startDownload's runnable
                        // shows this dialog only while showVideoQualityOption() returns 0.
                        if (builder.getCheckBox().isChecked()) {
                            Configuration configuration = ObbenoPrime
                                    .getInstance().getConfiguration();
                            configuration.setVideoQualityOption(1);
                            configuration.setVideoDownloadQuality(clip.getQuality());
                            try {
                                DatabaseHelperHolder.getInstance().getHelper().getConfigurationDao().createOrUpdate(configuration);
                                ObbenoPrime.getInstance().setConfiguration(configuration);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }

                        // Enqueuing happens inside the asynchronous metadata reply.
                        // navigateToCategory is false, so this path never hands the clip to the
                        // category callback.
                        fetchClipInfo(clip, context, false);
                        dialog.dismiss();

                        // Runs before the metadata reply arrives, so it can only start an already
                        // queued task. enqueueClip calls it again once this clip is queued.
                        updateDownloadState();
                        try {
                            // Logs the quality choice as a page view of the quality popup. rowpos
                            // and colpos hold the two screen-size values. Any failure here is
                            // swallowed so the download still proceeds.
                            StringBuilder sb = new StringBuilder();
                            sb.append(":pageid:" + TrackingConstants.QUALITY_POPUP);
                            sb.append(":origin:" + ObbenoUtils.urlEncode(DownloadManager.this.pageId));
                            sb.append(":trigger:" + TrackingConstants.DEFAULT_ALT);
                            sb.append(":slotid:" + ObbenoUtils.urlEncode(DownloadManager.this.containerId));
                            sb.append(":cid:" + ObbenoUtils.urlEncode(clip.getId()));
                            sb.append(":quality:" + ObbenoUtils.urlEncode(quality));
                            sb.append(":rowpos:" + ObbenoPrime.getInstance().getScreenSize()[0]);
                            sb.append(":colpos:" + ObbenoPrime.getInstance().getScreenSize()[1]);
                            sb.append(":" + ObbenoUtils.buildCommonInfo());
                            String uuid = ObbenoUtils.generateUuid();
                            Events events = new Events(uuid, TrackingConstants.PAGE_VIEWED, sb.toString());
                            AnalyticsTracker.getInstance().addEvent(events, true);
                        } catch (Exception e) {

                        }
                    }
                }).setCheckBoxListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        qualityToggled = !qualityToggled;
                    }
                }).setNeutralButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // The negative button only clears the nothing-fits flag; closing is left to the dialog.
        builder.setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dismissPending) {
                    dismissPending = false;
                }
            }
        });


        final QualityDialog quality = builder.create();
        quality.show();
        // The player is paused only when the dialog actually came up.
        if (quality.isShowing() && player!=null) {
            player.pause();
        }

        quality.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Resumes on any dismissal, including the nothing-fits OK, unless the caller asked
                // to keep the player paused.
                if(player!=null && !skipResume){
                    player.resume();
                }
            }
        });

        // Preselects from the stored quality: stored 0 (SD) checks the switch, anything else
        // leaves it off.
        if (ObbenoPrime.getInstance().getConfiguration()
                .getVideoDownloadQuality() == 0) {
            builder.getSwitchButton().setChecked(true);
        } else {
            builder.getSwitchButton().setChecked(false);
        }
        // Runs after the preselection so its forced choice to SD, when HD does not fit, wins.
        updateQualityLabels(clip, builder);
    }

    /**
     * Shows sizes and disables choices that do not fit. It returns early, leaving the default
     * labels and free choice, when the clip duration is below 1 or either size string is null. Any
     * exception is swallowed so the dialog stays usable.
     */
    private void updateQualityLabels(Clip clip, QualityDialog.Builder builder) {
        try {
            if (clip.getClipDuration() < 1)
                return;

            String sizeHD = ObbenoUtils.getClipSize(true, clip);
            String sizeSD = ObbenoUtils.getClipSize(false, clip);

            if ((sizeSD == null) || (sizeHD == null))
                return;

            // HD does not fit: force SD, lock the switch and hide the remember box, so DONE
            // downloads SD.
            if (!ObbenoUtils.hasEnoughSpace(sizeHD)) {
                builder.getMessageView()
                        .setText(
                                "Space available on your device is not enough for HD quality video");
                builder.getSwitchButton().setChecked(true);
                builder.getHdTextView().setTextColor(
                        ObbenoPrime.getInstance().getResources().getColor(
                                R.color.side_menu_text_color));
                builder.disableSwitch();
                builder.hideCheckBox();
            }
            // SD does not fit either: its message replaces the HD one and the button becomes an OK
            // that only closes.
            if (!ObbenoUtils.hasEnoughSpace(sizeSD)) {
                builder.getMessageView()
                        .setText(
                                "You don't have enough space available on your device to save this video");
                builder.getSdTextView().setTextColor(
                        ObbenoPrime.getInstance().getResources().getColor(
                                R.color.side_menu_text_color));
                builder.disableSwitch();
                builder.getPositiveButton().setText("OK");
                builder.hideCheckBox();

                dismissPending = true;
            }
            Configuration conf = ObbenoPrime.getInstance().getConfiguration();
            String hdLabel = conf.getTextLabelHD();
            String sdLabel = conf.getTextLabelSD();
            // Falls back to the fixed labels when the configuration has none.
            if (StringUtils.isEmpty(hdLabel)) {
                hdLabel = "HD";
            }

            if (StringUtils.isEmpty(sdLabel)) {
                sdLabel = "SD";
            }
            // With sizes enabled a label "HD" and size string s becomes "HD [~s]".
            if (conf.showVideoSize()) {
                hdLabel += " [~" + sizeHD + "]";
                sdLabel += " [~" + sizeSD + "]";
            }
            builder.getHdTextView().setText(hdLabel);
            builder.getSdTextView().setText(sdLabel);
        } catch (Exception e) {

        }

    }

    /**
     * Add a clip for download effectively enqueuing it for download
     */
    public synchronized boolean startDownload(final Clip clip, final Context context, final String pageId, final String trigger, final String searchKey, final String containerId, final NexPlayer player,final boolean skipResume, ActionListener callback) {
        this.callback = callback;
        this.trigger = trigger;
        this.searchKey = searchKey;
        return startDownload(clip, context, pageId, containerId, player,skipResume);
    }

    /**
     * Add a clip for download effectively enqueuing it for download
     */
    public synchronized boolean startDownload(final Clip clip, final Context context, final String pageId, final String containerId, final NexPlayer player,final boolean skipResume, ActionListener callback) {
        // Replaces the callback but keeps the trigger and search key from an earlier call.
        this.callback = callback;
        return startDownload(clip, context, pageId, containerId, player,skipResume);
    }

    /**
     * Returns true when the clip is downloading, requeued, moved up or accepted for the quality
     * and space checks. It returns false only when the clip already finished. A true result does
     * not mean a download has started.
     */
    public synchronized boolean startDownload(final Clip clip, final Context context, final String pageId, final String containerId, final NexPlayer player,final boolean skipResume) {
        boolean result = false;

        // Reports a PLAY_STOPPED event in download mode with a fresh session id. An empty trigger
        // is recorded as tap, and the search key appears only when present. Exceptions are logged
        // and ignored so queue handling below still runs.
        try {
            DebugLog.logWarningTag("Analytics#", "clip: " + clip.getTitle() + " context: " + context + " pageid: " + pageId + "containerid: " + containerId);
            this.pageId = pageId;
            this.containerId = containerId;
            StringBuilder sb = new StringBuilder();
            sb.append(":vidsessid:" + ObbenoUtils.generateUuid());
            sb.append(":cid:" + ObbenoUtils.urlEncode(clip.getId()));
            sb.append(":lastop:" + TrackingConstants.LOADING);
            sb.append(":mode:" + TrackingConstants.DOWNLOAD);
            if (StringUtils.isEmpty(trigger)) sb.append(":trigger:tap");
            else sb.append(":trigger:" + trigger);
            if (!StringUtils.isEmpty(searchKey))
                sb.append(":searchkey:" + ObbenoUtils.urlEncode(searchKey));
            sb.append(":rowpos:" + ObbenoPrime.getInstance().getScreenSize()[0]);
            sb.append(":colpos:" + ObbenoPrime.getInstance().getScreenSize()[1]);
            sb.append(":pageid:" + pageId);
            sb.append(":containerid:" + containerId);
            if (BooleanUtils.parseBoolean(clip.getPaid()))
                sb.append(":paid:true");
            else
                sb.append(":paid:false");
            sb.append(":" + ObbenoUtils.buildCommonInfo());
            String uuid = ObbenoUtils.generateUuid();
            Events events = new Events(uuid, TrackingConstants.PLAY_STOPPED, sb.toString());
            AnalyticsTracker.getInstance().addEvent(events, true);
        } catch (Exception e) {
            DebugLog.logWarningTag("Analytics#", "video download manager - exception while reporting play-stopped | download, ex: " + e);
            e.printStackTrace();
        }

        // If the same clip is current and was cancelled, it is dropped so the branches below treat
        // it as new. Otherwise nothing changes and true is returned.
        if (currentTask != null && currentTask.getClip().equals(clip)) {
            if (currentTask.isCancelled()) {
                currentTask = null;
            } else {
                DebugLog.logWarningTag(TAG, "clip:" + clip.getId() + " already downloading");
                return true;
            }
        }
        // ignore the clip if its already downloaded
        if (DownloadOptions.containsClip(completedTasks, clip)) {
            DebugLog.logWarningTag(TAG, "clip:" + clip.getId() + " already downloaded. Ignoring");
            result = false;
            // pick the clip by requeueing failed and re-attempt download
        } else if (DownloadOptions.containsClip(failedTasks, clip)) {
            final int index = DownloadOptions.indexOfClip(failedTasks, clip);
            final ClipDownloader task = failedTasks.get(index);

            if (task != null) {
                queuedTasks.offerLast(failedTasks.remove(index));
                clip.setDownloadStatus(DownloadState.QUEUED);
                saveClip(clip);
                dispatchCancelled(findTask(clip));
                notifyCallbacks();
            }
            result = true;
            // requeue existing clip for download
        } else if (DownloadOptions.containsClip(queuedTasks, clip)) {
            DownloadOptions.moveToFront(queuedTasks, clip);
            DebugLog.logWarningTag(TAG, "clip:" + clip.getId() + " already queued for download");
            result = true;
            // enqueued new clip for download
        } else {
            // An unknown clip is handled on the Handler's thread because it may show a dialog.
            // Enqueuing happens later, inside fetchClipInfo's reply. A lack of space still leaves
            // this method's result true.
            Runnable downloadClip = new Runnable() {
                @Override
                public void run() {
                    final Configuration conf = ObbenoPrime.getInstance().getConfiguration();
                    // Option 0 means ask every time; otherwise the stored quality is used, with
                    // quality 1 measured by the HD size.
                    if (conf.showVideoQualityOption() == 0) {
                        try {
                            showQualityDialog(clip, context,player,skipResume);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        String clipSize = (conf.getVideoDownloadQuality() == 1) ?
                                ObbenoUtils.getClipSize(true, clip) : ObbenoUtils.getClipSize(false, clip);

                        if (ObbenoUtils.hasEnoughSpace(clipSize)) {
                            clip.setQuality(conf.getVideoDownloadQuality());
                            fetchClipInfo(clip, context, false);
                            updateDownloadState();
                        } else {
                            showInsufficientSpaceDialog();
                        }
                    }
                }
            };
            handler.post(downloadClip);
            result = true;
        }
        return result;
    }

    /**
     * Builds and shows a one-off notice that the clip does not fit. It needs activity for the
     * builder and header color; any failure, such as an unset activity, is caught and logged so
     * callers continue. Both button callbacks return true.
     */
    public void showInsufficientSpaceDialog() {
        try {
            MessageDialog.Builder builder = new MessageDialog.Builder(activity, "Hey!", "ok");
            builder.setAutoDismiss(true);
            builder.setButtonAlignment(DialogTheme.Alignment.LEFT);
            builder.setHeaderColor(activity.getResources().getColor(R.color.obbeno_base_color_dark));
            messageDialog = builder.build();

            LayoutInflater inflater = LayoutInflater.from(ObbenoPrime.getInstance().getBaseContext());
            View checkDialog = inflater.inflate(R.layout.layout_user_message, null);
            messageDialog.setContentView(checkDialog);
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.setCancelable(true);
            messageDialog.setCallback(new MessageDialog.MessageDialogCallback() {
                @Override
                public boolean onPositive() {
                    return true;
                }

                @Override
                public boolean onNegative() {
                    return true;
                }
            });

            if(!messageDialog.isShowing()) {
                messageDialog.show();
            }
            TextView messageText = (TextView) messageDialog.findViewById(R.id.userMessageText);
            if (messageText != null)
                messageText.setText("You don't have enough space to save this video, please make some space and try again.");
        }catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebugTag(TAG, "showMessage ex " + e.getMessage());
        }
    }
    /**
     * Forwards to onPaused, which tells no one when the task is cancelled. findTask may return
     * null here.
     */
    private synchronized void dispatchCancelled(ClipDownloader task) {
        onPaused(task);
    }

    /**
     * Fetches clip metadata, then enqueues the clip or routes it to its category. With appliance
     * mode the URL is "info/<id>", otherwise "info" with the id only in the parameters. If issuing
     * the request throws, the clip is enqueued without metadata. An HTTP failure, an empty body or
     * an XML parse error only logs, so the clip is not enqueued.
     */
    private void fetchClipInfo(final Clip clip, final Context context, final boolean navigateToCategory) {
        try {
            String url;
            if (ApplianceManager.getInstance().isApplianceEnabled())
                url = "info" + "/" + clip.getId();
            else
                url = "info";

            ClipRequests.requestClip(url, ClipRequests.clipParams(clip.getId()), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (responseBody != null) {
                        // The body is decoded with the platform default charset before Simple XML
                        // parses it into ClipRsp.
                        final String xml = new String(responseBody);
                        DebugLog.logWarningTag(TAG, "clip meta fetched:" + xml);
                        Serializer serializer = new Persister();
                        try {
                            ClipRsp clipResponse = serializer.read(ClipRsp.class, xml);
                            if (!StringUtils.isEmpty(xml)) {
                                clip.setClipMeta(xml);
                                if (!StringUtils.isEmpty(clipResponse.getClip().getCategoryId()))
                                    clip.setCategoryId(clipResponse.getClip().getCategoryId());
                                // a push link's clip has only its id and maybe a title: the rest comes from the reply
                                Clip info = clipResponse.getClip();
                                if (clip.getType() == null) clip.setType(info.getType());
                                if (clip.getTver() == null) clip.setTver(info.getTver());
                                if (clip.getTotalDuration() == 0) clip.setTotalDuration(info.getTotalDuration());
                                if (clip.getTitle() == null) clip.setTitle(info.getTitle());
                            }
                            // Only addClip passes true. With caching enabled the clip goes to the
                            // category callback and is not enqueued; in every other case it is
                            // enqueued.
                            if (navigateToCategory && AppFlags.isCacheEnabled) {
                                homeCallback.onFail(clip.getCategoryId());
                            } else {
                                enqueueClip(clip, context);
                            }
                        } catch (final Exception e) {
                            DebugLog.logWarningTagWithError(TAG, "", e);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                    DebugLog.logWarningTagWithError(TAG, "", e);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            enqueueClip(clip, context);
        }
    }

    /**
     * Entry point that fetches metadata first; with caching enabled it shows the clip's category
     * instead of enqueuing it.
     */
    public void addClip(final Clip clip, final Context context) {
        fetchClipInfo(clip, context, true);
    }

    /**
     * Add a clip for download effectively enqueuing it for download
     */
    protected synchronized boolean enqueueClip(final Clip clip, Context context) {
        boolean result = false;
        try {
            categorizeClip(clip);
            String des = getClipStore().buildFilePath(clip);
            ClipDownloader cTask = new ClipDownloader(this, clip, des);
            result = queuedTasks.offerLast(cTask);

            // With caching enabled the category callback fires on every enqueue, so homeCallback
            // must be set.
            if (AppFlags.isCacheEnabled) {
                homeCallback.onFail(clip.getCategoryId());
            }

            clip.setDownloadStatus(DownloadState.QUEUED);
            clip.setDes(des);
            saveClip(clip);
            // Listeners receive the new task through onPaused, which lets them show it as waiting
            // before it runs.
            dispatchCancelled(findTask(clip));
            notifyCallbacks();

            updateDownloadState();
        } catch (MalformedURLException mue) {
            DebugLog.logWarningTagWithError(TAG, "Failed to add clip:" + clip.getId() + " for download", mue);
            result = false;
        }
        return result;
    }

    /**
     * Start the next queued download unless one is already running
     */
    synchronized public void startNextDownload() {
        DebugLog.logInfo("Start Download is called , check here");

        if (currentTask == null)
            currentTask = queuedTasks.pollFirst();

        if (currentTask == null || currentTask.isRunning())
            return;

        Configuration conf = ObbenoPrime.getInstance().getConfiguration();
        String clipSize = (conf.getVideoDownloadQuality() == 1)
                ? ObbenoUtils.getClipSize(true, currentTask.getClip()) :
                ObbenoUtils.getClipSize(false, currentTask.getClip());
        if (ObbenoUtils.hasEnoughSpace(clipSize)) {
            currentTask.start();
        } else {
            if (!messageShown) {
                showInsufficientSpaceDialog();
                messageShown = true;
            }
        }
    }

    /**
     * Stop the current download task, and put it back in queue
     */
    synchronized public void pauseDownloads() {
        if (currentTask != null && currentTask.isRunning()) {
            ObbenoUtils.registerHandler("Pausing downloads...", handler);
            currentTask.pause();
            queuedTasks.offerFirst(currentTask);
            currentTask = null;
        }
    }

    /**
     * Checks to see if the clip exists in download queue
     */
    synchronized public boolean hasDownloadTask(Clip clip) {
        return findTask(clip) != null;
    }

    /**
     * Find the download task for the given clip
     *
     * @return ClipDownloader
     */
    public ClipDownloader findTask(Clip clip) {
        ClipDownloader match = null;
        final String clipId = clip.getId();
        if ((currentTask != null) && (currentTask.getClipId().equals(clipId)))
            match = currentTask;
        else if (DownloadOptions.containsClip(queuedTasks, clip))
            match = queuedTasks.get(DownloadOptions.indexOfClip(queuedTasks, clip));
        else if (DownloadOptions.containsClip(completedTasks, clip))
            match = completedTasks.get(DownloadOptions.indexOfClip(completedTasks, clip));
        else if (DownloadOptions.containsClip(failedTasks, clip))
            match = failedTasks.get(DownloadOptions.indexOfClip(failedTasks, clip));
        return match;
    }

    /**
     * Insert or update the clip in the database
     *
     * @return boolean true if the clip was stored
     */
    private boolean saveClip(Clip clip) {
        boolean result = false;

        final Dao<Clip, String> dao = DatabaseHelperHolder.getInstance().getHelper().getClipDao();

        try {
            dao.createOrUpdate(clip);
            result = true;
        } catch (SQLException e) {
            DebugLog.logWarningTagWithError(TAG, "Failed to insert Clip item:" + clip.getId(), e);
            result = false;
        }
        return result;
    }

    @Override
    public void onProgress(long total, long current, ClipDownloader task) {
        // Events from cancelled tasks are not forwarded, so a deleted download stops updating
        // listeners.
        if (task.isCancelled()) return;
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                listener.onProgress(total, current, task);
            }
        }
    }

    @Override
    public void onStarted(ClipDownloader task) {
        if (task.isCancelled()) return;
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                listener.onStarted(task);
            }
        }
    }

    /**
     * Besides real pauses, startDownload and enqueueClip call this to announce a newly queued
     * task.
     */
    @Override
    public void onPaused(ClipDownloader task) {
        if (task.isCancelled()) return;
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                listener.onPaused(task);
            }
        }
    }

    @Override
    public void onDecrypting(ClipDownloader task) {
        if (task == null || task.isCancelled()) return;

        Clip clip = task.getClip();

        Configuration conf = ObbenoPrime.getInstance().getConfiguration();
        String clipSize = (conf.getVideoDownloadQuality() == 1) ?
                ObbenoUtils.getClipSize(true, clip) : ObbenoUtils.getClipSize(false, clip);

        if (ObbenoUtils.hasEnoughSpace(clipSize)) {

            DebugLog.logWarningTag("Analytics#", "video download manager, on started");
            AnalyticsTracker.getInstance().reportDownload(task.getClip(), TrackingConstants.SAVED);
            for (DownloadListener listener : listeners) {
                if (listener != null) {
                    listener.onDecrypting(task);
                }
            }
        } else {
            if (!messageShown) {
                showInsufficientSpaceDialog();
                messageShown = true;
            }
        }

    }

    @Override
    public void onDeleted(final ClipDownloader task) {
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onDeleted(task);
                } catch (Exception e) {
                    DebugLog.logWarningTagWithError(TAG, "onDeleted: " + e.toString(), e);
                }
            }
        }

        task.getClip();
    }

    @Override
    public void onStatusChanged(DownloadState state, final ClipDownloader task) {
        if (task == null || task.isCancelled()) return;

        Clip clip = task.getClip();
        DebugLog.logWarningTag(TAG, "onFinished: clip:" + task.getClip().getId() + " status:" + state);

        switch (state) {
            case SUCCESSFUL:
                completedTasks.add(task);
                if (clip != null) {
                    ObbenoUtils.sendCustomEvent("saved", clip.getId());
                    ObbenoUtils.registerHandler("Downloaded: " + clip.getTitle(), handler);
                    ((HomeActivity) activity).addUnwatchedVideo(clip.getId());
                }
                break;
            case ERROR:
                // An inactive task that errors only loses its retry entry and is left out of every
                // list.
                if (!task.getActive()) {
                    removeRetry(task);
                } else {
                    // Active tasks retry at the tail of the queue. Trace: the first error stores
                    // 1, and later errors raise it through 2, 3, 4 and 5, requeuing each time. The
                    // error that finds 5 moves the task to failed, so a task gets five retries.
                    if (retryCounts.containsKey(task)) {
                        if (retryCounts.get(task) == 5) {
                            removeRetry(task);
                            failedTasks.add(task);
                        } else {
                            int retries = retryCounts.get(task);
                            retryCounts.put(task, retries + 1);
                            queuedTasks.add(task);
                        }
                    } else {
                        retryCounts.put(task, 1);
                        queuedTasks.add(task);
                    }
                }
                break;
            default:
                break;
        }
        if (task != null) {
            DebugLog.logWarningTag("Analytics#", "video download manager, on finished");
            // SAVED is reported here for every state that reaches this point, not only success.
            AnalyticsTracker.getInstance().reportDownload(clip, TrackingConstants.SAVED);
            if (state == DownloadState.SUCCESSFUL) {
                try {
                    // After a success, the first stored video session for this clip id is deleted;
                    // errors are only logged.
                    List<VideoSession> sessions = DatabaseHelperHolder.getInstance().getHelper().getVideoSessionDao().queryForEq("video_id", clip.getId());
                    if (sessions != null && sessions.size() > 0) {
                        VideoSession session = sessions.get(0);
                        DatabaseHelperHolder.getInstance().getHelper().getVideoSessionDao().delete(session);
                    }
                } catch (Exception e) {
                    DebugLog.logWarning("delete log error:" + e.getMessage());
                }
            }
        }
        // currentTask is replaced by the queue head even when the finished task was something
        // else. Under a static pause flag (set by pauseAll or the Wi-Fi rule) the finished task
        // stops being current, so the next start takes the queue head instead of re-running it.
        if (!downloadsPaused) {
            currentTask = queuedTasks.pollFirst();
            updateDownloadState();
        } else if (currentTask == task) {
            currentTask = null;
        }

        for (DownloadListener listener : listeners) {
            if (listener != null) {
                listener.onStatusChanged(state, task);
            }
        }
    }

    /**
     * Forgets the retry count of one task; any exception is swallowed.
     */
    public void removeRetry(ClipDownloader task) {
        try {
            retryCounts.remove(task);
        } catch (Exception e) {

        }
    }

    /**
     * Precedence is a running current task, then queued, completed and failed. A current task that
     * is not running is looked up in the lists instead, and null means no list holds the clip.
     * Matching uses Clip.equals, while findTask compares the current task by id.
     */
    public DownloadState getStatus(final Clip clip) {
        if (clip == null)
            return null;

        if (currentTask != null && currentTask.getClip().equals(clip)) {
            DebugLog.logInfo("currentVideoDownloadTask is not null ");

            if (currentTask.isRunning()) {
                DebugLog.logInfo("Clip:  " + clip + " is downloading , check here");
                return DownloadState.DOWNLOADING;
            }
        }

        for (ClipDownloader queuedClipDownloader : queuedTasks) {
            if (queuedClipDownloader.getClip().equals(clip)) {
                return DownloadState.QUEUED;
            }
        }

        for (ClipDownloader completedClipDownloader : completedTasks) {
            if (completedClipDownloader.getClip().equals(clip)) {
                return DownloadState.SUCCESSFUL;
            }
        }

        for (ClipDownloader failedClipDownloader : failedTasks) {
            if (failedClipDownloader.getClip().equals(clip)) {
                return DownloadState.ERROR;
            }
        }
        return null; // clip is not known to any queue
    }

    /**
     * Integer.MIN_VALUE, widened to long, marks a null or unknown clip. Otherwise it returns the
     * length stored on the first matching task's clip, searched in the same order as getStatus.
     */
    public long getContentLength(final Clip clip) {
        if (clip == null)
            return Integer.MIN_VALUE;

        if (currentTask != null && currentTask.getClip().equals(clip)) {

            return currentTask.getClip().getContentLength();
        }

        for (ClipDownloader queuedClipDownloader : queuedTasks) {
            if (queuedClipDownloader.getClip().equals(clip)) {
                return queuedClipDownloader.getClip().getContentLength();
            }
        }

        for (ClipDownloader completedClipDownloader : completedTasks) {
            if (completedClipDownloader.getClip().equals(clip)) {
                return completedClipDownloader.getClip().getContentLength();
            }
        }

        for (ClipDownloader failedClipDownloader : failedTasks) {
            if (failedClipDownloader.getClip().equals(clip)) {
                return failedClipDownloader.getClip().getContentLength();
            }
        }
        return Integer.MIN_VALUE; // as no clip was found
    }

    /**
     * Same lookup and sentinel as getContentLength, returning the stored progress instead.
     */
    public long getDownloadProgress(final Clip clip) {
        if (clip == null)
            return Integer.MIN_VALUE;

        if (currentTask != null && currentTask.getClip().equals(clip)) {

            return currentTask.getClip().getDownloadProgress();
        }

        for (ClipDownloader queuedClipDownloader : queuedTasks) {
            if (queuedClipDownloader.getClip().equals(clip)) {
                return queuedClipDownloader.getClip().getDownloadProgress();
            }
        }

        for (ClipDownloader completedClipDownloader : completedTasks) {
            if (completedClipDownloader.getClip().equals(clip)) {
                return completedClipDownloader.getClip().getDownloadProgress();
            }
        }

        for (ClipDownloader failedClipDownloader : failedTasks) {
            if (failedClipDownloader.getClip().equals(clip)) {
                return failedClipDownloader.getClip().getDownloadProgress();
            }
        }
        return Integer.MIN_VALUE; // as no clip was found
    }

    /**
     * Removes the clip from the completed, queued and failed lists, zeroing progress on each
     * removed task's clip, and drops its retry counts. The current task is left alone. The method
     * ends by trying to start the queue.
     */
    public void resetProgress(Clip clip) {
        ClipDownloader task = DownloadOptions.removeClip(completedTasks, clip);
        if (task != null) {
            task.getClip().setDownloadProgress(0);
        }

        task = DownloadOptions.removeClip(queuedTasks, clip);
        if (task != null) {
            task.getClip().setDownloadProgress(0);
        }

        task = DownloadOptions.removeClip(failedTasks, clip);
        if (task != null) {
            task.getClip().setDownloadProgress(0);
        }

        // Every retry key whose task carries this clip is removed, since a clip re-added after an
        // error can leave more than one key.
        if (retryCounts.size() != 0) {
            for (ClipDownloader c : retryCounts.keySet()) {
                if (clip.equals(c.getClip())) {
                    try {
                        retryCounts.remove(c);
                    } catch (ConcurrentModificationException e) {
                        ClipDownloader disabledTask = null;
                        if (retryCounts.size() != 0) {
                            for (ClipDownloader t : retryCounts.keySet()) {
                                if (clip.equals(t.getClip())) {
                                    disabledTask = t;
                                    retryCounts.remove(c);
                                    break;
                                }
                            }
                        }
                        if (disabledTask != null)
                            retryCounts.remove(disabledTask);
                    }
                }
            }
        }

        updateDownloadState();
    }

    /**
     * Delete the downloaded clip
     */
    public void deleteClip(Clip clip) {
        onDeleted(findTask(clip));
        if (this.currentTask != null && this.currentTask.getClip().equals(clip)) {
            currentTask.cancel();
            ObbenoUtils.deleteClipFiles(clip, clip.getDes());
        } else {
            final String path = clip.getDes();
            ObbenoUtils.deleteClipFiles(clip, path);
            DebugLog.logWarningTag(TAG, "deleted video file:" + path);
        }

        // Clearing the slot lets resetProgress's closing updateDownloadState take the next queued
        // task.
        if (this.currentTask != null && this.currentTask.getClip().equals(clip)) {
            final ClipDownloader toBeDeleted = currentTask;
            currentTask = null;
            toBeDeleted.cancel();
        }
        resetProgress(clip);
        DebugLog.logWarningTag("Analytics#", "video download manager, video deleted");
        AnalyticsTracker.getInstance().reportDownload(clip, TrackingConstants.DELETED);
    }

    /**
     * Matching ignores case. Clips of other categories go to the bucket named by
     * ContentType.DEFAULT_TYPE, and if that constant matches none of the three, the clip joins no
     * bucket.
     */
    private void categorizeClip(Clip clip) {
        DebugLog.logWarningTag(TAG, "addClipToCategory " +
                clip.getTitle() + "::" + clip.getCategoryId());

        if (ContentType.MOVIES.equalsIgnoreCase(clip.getCategoryId())) {
            primaryClips.add(clip);
        } else if (ContentType.TV_SHOWS.equalsIgnoreCase(clip.getCategoryId())) {
            secondaryClips.add(clip);
        } else if (ContentType.SONGS.equalsIgnoreCase(clip.getCategoryId())) {
            tertiaryClips.add(clip);
        } else {
            if (ContentType.DEFAULT_TYPE.equalsIgnoreCase(ContentType.MOVIES))
                primaryClips.add(clip);
            else if (ContentType.DEFAULT_TYPE.equalsIgnoreCase(ContentType.TV_SHOWS))
                secondaryClips.add(clip);
            else if (ContentType.DEFAULT_TYPE.equalsIgnoreCase(ContentType.SONGS))
                tertiaryClips.add(clip);
        }
    }

    /**
     * Returns the live list, not a copy. An unknown or null category gets the movies bucket.
     */
    public List<Clip> getClipsByCategory(String category) {
        List<Clip> clips = null;
        DebugLog.logWarningTag(TAG, "getCategory " + category);

        if (ContentType.MOVIES.equalsIgnoreCase(category)) {
            clips = primaryClips;
        } else if (ContentType.TV_SHOWS.equalsIgnoreCase(category)) {
            clips = secondaryClips;
        } else if (ContentType.SONGS.equalsIgnoreCase(category)) {
            clips = tertiaryClips;
        } else {
            clips = primaryClips;
        }

        return clips;
    }

    /**
     * Populate download queues from datastore
     */
    private void loadFromDatabase() {
        try {
            final Dao<Clip, String> dao = DatabaseHelperHolder.getInstance().getHelper().getClipDao();
            final List<Clip> clips = dao.queryForAll();
            for (Clip c : clips) {
                categorizeClip(c);

                switch (c.getDownloadStatus()) {
                    case ERROR:
                        try {
                            queuedTasks.offerLast(new ClipDownloader(this, c, c.getDes()));
                            DebugLog.logInfo("It is in error state , check here");
                        } catch (MalformedURLException e) {
                            DebugLog.logWarningTagWithError(TAG, "failed to populate failed clip:" + c.getId(), e);
                        }
                        break;
                    case DOWNLOADING:
                        try {
                            currentTask = new ClipDownloader(this, c, c.getDes());
                            DebugLog.logInfo("It is download , check here");
                        } catch (MalformedURLException e) {
                            DebugLog.logWarningTagWithError(TAG, "failed to populate current downloading clip:" + c.getId(), e);
                        }
                        break;
                    case QUEUED:
                        try {
                            queuedTasks.add(new ClipDownloader(this, c, c.getDes()));
                            DebugLog.logInfo("It is queued , check here");
                        } catch (MalformedURLException e) {
                            DebugLog.logWarningTagWithError(TAG, "failed to populate queued clip:" + c.getId(), e);
                        }
                        break;
                    case PAUSED:
                        try {
                            queuedTasks.offerLast(new ClipDownloader(this, c, c.getDes()));
                            DebugLog.logInfo("It is paused , check here");
                        } catch (MalformedURLException e) {
                            DebugLog.logWarningTagWithError(TAG, "failed to populate queued clip:" + c.getId(), e);
                        }
                        break;

                    case SUCCESSFUL:
                        try {
                            completedTasks.add(new ClipDownloader(this, c, c.getDes()));
                            DebugLog.logInfo("It is done , check here");
                        } catch (MalformedURLException e) {
                            DebugLog.logWarningTagWithError(TAG, "failed to populate completed clip:" + c.getId(), e);
                        }
                        break;
                }
            }
        } catch (SQLException e) {

            DebugLog.logDebugTag(TAG, "failed to populate queued clips:" + e);
        }
    }

    /**
     * The flag stays set until a later updateDownloadState allows a start, so tasks that finish
     * meanwhile do not pull the next one.
     */
    synchronized public void pauseAll() {
        downloadsPaused = true;
        pauseDownloads();
    }

    public void setHomeCallback(HomeActivity.Callback homeCallback) {
        this.homeCallback = homeCallback;
    }

    /**
     * Decides whether downloads may run. It does nothing without a network or while
     * ObbenoPrime.isReady() returns true, and in those cases the pause flag keeps its previous
     * value. On tablets it always clears the flag and starts the queue.
     */
    public void updateDownloadState() {
        boolean isNetworkAvailable = ObbenoPrime.getInstance().checkNetwork();
        boolean isDeviceAPhone = !ObbenoPrime.getInstance().isTablet();
        if (!isNetworkAvailable) return;
        else if (ObbenoPrime.getInstance().isReady()) return;
        else if (!isDeviceAPhone) {
            downloadsPaused = false;
            startNextDownload();
        } else {
            Configuration conf = ObbenoPrime.getInstance().getConfiguration();

            if (conf != null) {
                // On phones, "sync on Wi-Fi only" (syncONWiFi == 0, as Settings stores it) sets
                // the pause flag and starts nothing off Wi-Fi. Without a configuration the
                // download proceeds.
                if (conf.getSyncONWiFi() == 0 && NetworkUtil.getNetworkType(ObbenoPrime.getInstance()) != NetworkUtil.TYPE_WIFI) {
                    downloadsPaused = true;
                } else {
                    downloadsPaused = false;
                    startNextDownload();
                }
            } else {
                downloadsPaused = false;
                startNextDownload();
            }
        }

    }

    /**
     * Destination paths of completed clips in the category. A clip whose paid flag reads false is
     * always listed; any other clip is listed only while the current user has not expired.
     */
    public ArrayList<String> getDownloadedPaths(String category) {
        ArrayList<String> clipsPathList = new ArrayList<String>();
        User user = ObbenoPrime.getInstance().getCurrentUser();

        for (ClipDownloader c : completedTasks) {
            Clip clip = c.getClip();
            if (category.equalsIgnoreCase(clip.getCategoryId())
                    && category.equalsIgnoreCase(clip.getCategoryId())) {
                if (BooleanUtils.isFalse(clip.getPaid()))
                    clipsPathList.add(clip.getDes());
                else if (!user.isExpired())
                    clipsPathList.add(clip.getDes());
            }
        }
        return clipsPathList;
    }

    /**
     * Same filter as getDownloadedPaths, but returns the Clip objects themselves.
     */
    public ArrayList<Clip> getDownloadedClips(String category) {
        ArrayList<Clip> clips = new ArrayList<Clip>();
        User user = ObbenoPrime.getInstance().getCurrentUser();

        for (ClipDownloader c : completedTasks) {
            Clip clip = c.getClip();

            if (category.equalsIgnoreCase(clip.getCategoryId())) {
                if (BooleanUtils.isFalse(clip.getPaid()))
                    clips.add(clip);
                else if (!user.isExpired())
                    clips.add(clip);
            }
        }
        return clips;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
