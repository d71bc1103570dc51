/*
 * Renders search result tiles for a container's clips and handles taps on each tile's download,
 * info and favourite buttons, as well as download events from DownloadManager. getView fills a
 * cached SearchTileHolder for each row and tags the row and its buttons with the clip, so onClick
 * can recover which clip was tapped. A download tap goes through BillingManager first; its result
 * is posted to the handler, which then either asks to pause or starts a download and refreshes the
 * list. Download callbacks find the row through the ItemViewProvider set with setListener and
 * repaint its download button. They share a per-clip map in ObbenoPrime that holds back the
 * progress animation.
 */
package unnamed;

import com.squareup.picasso.Picasso;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.SignUpActivity;
import com.obbeno.primeapp.activities.VPrimeSearchActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.Container;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class SearchTileAdapter extends BaseAdapter implements DownloadListener, View.OnClickListener {

    private static final String TAG = SearchTileAdapter.class.getSimpleName();
    /**
     * Bound to the looper of the thread that builds the adapter. The billing result is posted
     * here, so its view and download work runs on that thread.
     */
    private Handler handler = new Handler();
    private DownloadManager downloadManager = DownloadManager.getInstance();
    private boolean showBadges = false;
    private List<Clip> clips;
    private String category;
    private Context context;
    private Resources resources;
    private Container container;
    private ItemViewProvider listener;

    /**
     * Fixed labels picked per clip from its numeric id in getView. They are not read from the clip
     * itself.
     */
    private String[] ratingLabels = new String[]{"3.4k", " 1.2k", "6.1k", "1.7k"};
    /**
     * Overwritten by every tap and read later inside the posted billing result. A second tap
     * before that result arrives changes which clip the result acts on.
     */
    Clip selectedClip = null;
    private String pageId;
    /**
     * Holds the animation most recently started by onProgress; each progress event replaces it.
     */
    private AnimationDrawable downloadAnimation;

    public SearchTileAdapter(Container container, Context context, String pageId) {
        // Runs the no-argument constructor first, so the adapter is registered with
        // DownloadManager and resources are resolved before the container fields are set.
        this();
        this.container = container;
        this.clips = container.getClip();
        this.context = context;
        this.category = container.getCategory();
        this.pageId = pageId;
    }

    public void setShowBadges(boolean showBadges) {
        this.showBadges = showBadges;
    }

    public void setListener(ItemViewProvider listener) {
        // Without a provider, findItemView always returns null, so the download callbacks never
        // repaint a row.
        this.listener = listener;
    }

    public SearchTileAdapter() {
        downloadManager.addListener(this);
        resources = ObbenoPrime.getInstance().getResources();
    }

    @Override
    public int getCount() {
        // When clips is null, as after the no-argument constructor alone, the exception is caught
        // and the count is 0.
        int size = 0;
        try {
            size = clips.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    @Override
    public Object getItem(int position) {
        return clips.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchTileHolder holder;
        // Inflates and caches the row's eight subviews once; recycled rows reuse the holder from
        // the tag.
        if (convertView == null) {
            convertView = ObbenoPrime.getInstance().getLayoutInflater(null).inflate(R.layout.search_tile_view, parent, false);

            holder = new SearchTileHolder();

            holder.ratingText = (TextView) convertView.findViewById(R.id.rating);
            holder.tileImage = (ImageView) convertView.findViewById(R.id.tile_image);
            holder.categoryBadge = (ImageView) convertView.findViewById(R.id.tile_category_badge);
            holder.lockBadge = (ImageView) convertView.findViewById(R.id.tile_badge_lock);

            holder.downloadButton = (ImageView) convertView.findViewById(R.id.tile_download_button);
            holder.titleText = (TextView) convertView.findViewById(R.id.tile_thumb_title);

            holder.infoButton = (ImageView) convertView.findViewById(R.id.tile_info);
            holder.favoritesButton = (ImageView) convertView.findViewById(R.id.tile_favorites);

            convertView.setTag(holder);
        } else {
            holder = (SearchTileHolder) convertView.getTag();
        }

        // Unlike getCount, this indexes clips directly, outside the row's try block.
        Clip clip = clips.get(position);

        try {
            // If type is clip, downloadButton should not be hidden

            if ("clip".equals(clip.getType())) {
                // Types other than "clip" and "playlist" leave the three buttons as the recycled
                // view had them.
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.infoButton.setVisibility(View.VISIBLE);
                holder.favoritesButton.setVisibility(View.VISIBLE);
            } else if ("playlist".equals(clip.getType())) {
                holder.downloadButton.setVisibility(View.GONE);
                holder.infoButton.setVisibility(View.GONE);
                holder.favoritesButton.setVisibility(View.GONE);
            }

            //Set the category badge
            String categoryId = clip.getCategoryId();
            // A non-null category id other than the three known ones still shows the badge, with
            // whatever image the recycled view held.
            if (categoryId != null) {
                if (categoryId.equals("tvshows")) {
                    holder.categoryBadge.setImageResource(R.drawable.badge_category_tvshows);
                } else if (categoryId.equals("movies")) {
                    holder.categoryBadge.setImageResource(R.drawable.badge_category_movies);
                } else if (categoryId.equals("songs")) {
                    holder.categoryBadge.setImageResource(R.drawable.badge_category_songs);
                }
                holder.categoryBadge.setVisibility(View.VISIBLE);
            } else {
                holder.categoryBadge.setVisibility(View.GONE);
            }

            //Set the rating
            int ratingIndex = 0;
            // Index is the numeric id modulo 4: id "10" gives 10 % 4 = 2, so "6.1k". Non-numeric
            // ids fall back to 0. A negative remainder is wrapped into the array's range.
            try {
                ratingIndex = (int) (Long.parseLong(clip.getId()) % ratingLabels.length);
            } catch (Exception e) {
            }
            if (ratingIndex < 0) ratingIndex += ratingLabels.length;
            holder.ratingText.setText(ratingLabels[ratingIndex]);

            String thumbnailUrl = "";
            // A failed build leaves "" here. The load has its own catch, so a failed load does not
            // skip the lock badge or the title.
            try {
                thumbnailUrl = ObbenoPrime.getInstance().buildThumbnailUrl(clip.getId(), clip.getTver(), 5, clip.getType(), clip.getTcid());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            try {
                Picasso.with(context).load(thumbnailUrl).into(holder.tileImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The badge is shown only for an expired current user and a clip whose paid field
                // equals "true" in any case. Any exception leaves the previous visibility.
                if (ObbenoPrime.getInstance().getCurrentUser().isExpired()) {
                    if (clip.getPaid().equalsIgnoreCase("true")) {
                        holder.lockBadge.setVisibility(View.VISIBLE);
                    } else {
                        holder.lockBadge.setVisibility(View.GONE);
                    }
                } else {
                    holder.lockBadge.setVisibility(View.GONE);
                }
            } catch (Exception e) {

            }

            //Set the title label
            try {
                // Decoding turns '+' into a space and expands %XX escapes. A malformed escape
                // falls back to the raw title.
                holder.titleText.setText(URLDecoder.decode(clip.getTitle(), "UTF-8"));
            } catch (Exception e) {
                holder.titleText.setText(clip.getTitle());
            }

            // Keyed tags on the row let other code read the clip and its container from the view.
            convertView.setTag(R.id.clip_tag, clip);
            convertView.setTag(R.id.clip_recommendations, container);

            //Set the tag
            holder.downloadButton.setTag(clip);
            holder.downloadButton.setOnClickListener(this);

            holder.infoButton.setTag(clip);
            holder.infoButton.setOnClickListener(this);

            // The favourite state is reset on every bind because rows are recycled. The
            // R.drawable.fav_off key holds a Boolean saying whether the clip is already saved, and
            // it is set true when the image cache has the clip id.
            holder.favoritesButton.setBackgroundResource(R.drawable.fav_off);
            holder.favoritesButton.setTag(R.drawable.fav_off, false);
            holder.favoritesButton.setTag(R.id.clip_tag, clip);
            holder.favoritesButton.setOnClickListener(this);

            if (((ObbenoPrime) context.getApplicationContext()).getImageCache().isClipPresent(clip.getId())) {
                holder.favoritesButton.setBackgroundResource(R.drawable.fav_on);
                holder.favoritesButton.setTag(R.drawable.fav_off, true);
            }

            // A progress of Integer.MIN_VALUE is read as no download. The status switch below runs
            // afterwards and overrides this choice whenever a status exists.
            if (downloadManager.getDownloadProgress(clip) == Integer.MIN_VALUE) {
                holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_download_selector);
            } else {
                holder.downloadButton.setBackgroundResource(R.drawable.download_progress);
            }

            DownloadState status = downloadManager.getStatus(clip);
            if (status != null) {
                // DOWNLOADING, SUCCESSFUL, QUEUED, and ERROR or HALTED each get their own icon.
                // Any other status, or no status, gets the plain download icon.
                switch (status) {
                    case DOWNLOADING:
                        holder.downloadButton.setBackgroundResource(R.drawable.download_progress);
                        break;
                    case SUCCESSFUL:
                        holder.downloadButton.setBackgroundResource(R.drawable.icon_downloads);
                        break;
                    case QUEUED:
                        holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_queue_big);
                        break;
                    case ERROR:
                    case HALTED:
                        holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_download_failed);
                        break;
                    default:
                        holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_download_selector);
                        break;
                }
            } else {
                holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_download_selector);
            }

        } catch (Exception e) {
            // Any failure while binding tells observers the data is invalid and returns null
            // instead of a row view.
            notifyDataSetInvalidated();
            convertView = null;
        }

        return convertView;
    }

    /**
     * Scans for the first clip whose id equals the downloader's clip id and asks the provider for
     * that position's view. It returns null when nothing matches, no provider is set, or the
     * provider itself returns null. A null id only skips that entry.
     */
    private View findItemView(ClipDownloader downloader) {
        for (int i = 0; i < clips.size(); i++) {
            try {
                if (downloader.getClipId().equals(clips.get(i).getId())) {
                    if (listener != null) {
                        return listener.getItemView(i);
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // The favourite button holds the clip under the keyed tag, while the download and info
        // buttons hold it as the plain tag.
        selectedClip = (Clip) v.getTag(R.id.clip_tag);
        if (selectedClip == null)
            selectedClip = (Clip) v.getTag();

        switch (v.getId()) {
            case R.id.tile_download_button:
                // BillingManager decides whether the clip may be downloaded. Its result is posted
                // to the handler so the download and view work below runs on the handler's thread.
                BillingManager.getInstance().playOrDownload(context, selectedClip, new ResultListener() {
                    @Override
                    public void onResult(final int statusCode, String message) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only status codes 3 and 0 continue. Any other code registers the
                                // handler under "subscribe failed" and leaves the list
                                // unrefreshed.
                                if (statusCode == 3 || statusCode == 0) {
                                    if (selectedClip != null) {
                                        DownloadState status = downloadManager.getStatus(selectedClip);
                                        if (context instanceof VPrimeSearchActivity) {
                                            if (status != null && status == DownloadState.SUCCESSFUL) {
                                            }
                                        }
                                        // A tap on a clip that is downloading asks whether to
                                        // pause. Any other state, including no status, starts a
                                        // download.
                                        if (status != null && status == DownloadState.DOWNLOADING) {
                                            pauseDownload();
                                        } else {
                                            String contentType;
                                            String subContentType;
                                            try {
                                                // The sub-content type is the container id,
                                                // lower-cased with spaces removed: "Top Movies"
                                                // becomes "topmovies". A missing container or id
                                                // gives "unknown".
                                                if (container != null) {
                                                    subContentType = container.getId();
                                                } else {
                                                    subContentType = "unknown";
                                                }
                                                subContentType = subContentType != null ? subContentType.toLowerCase() : "unknown";
                                                subContentType = subContentType != null ? subContentType.replace(" ", "") : "unknown";
                                                contentType = TrackingConstants.SEARCH_RESULTS;
                                            } catch (Exception e) {
                                                contentType = "unknown";
                                                subContentType = "unknown";
                                            }

                                            // The action callback switches the pager to page 5
                                            // whenever the download manager reports an action for
                                            // this download.
                                            downloadManager.startDownload(selectedClip,
                                                    context,
                                                    contentType,
                                                    TrackingConstants.SEARCHED_ALT,
                                                    pageId,
                                                    subContentType,
                                                    null,
                                                    false,
                                                    new ActionListener() {

                                                        @Override
                                                        public void onAction(int statusCode, String message) {
                                                            PagerController.getInstance().selectPage(5);
                                                        }
                                                    });

                                            downloadManager.updateDownloadState();
                                        }
                                    }
                                    // Rebinds every row so the download icons reflect the new
                                    // state. This runs even when selectedClip is null.
                                    notifyDataSetChanged();
                                } else {
                                    ObbenoUtils.registerHandler("subscribe failed", handler);
                                }
                            }
                        });
                    }
                });
                break;

            case R.id.tile_info:
                // In appliance mode an info tap opens no screen; it only restarts the search
                // activity's idle countdown, and only when the context is that activity.
                if (ObbenoPrime.getInstance().isApplianceMode()) {

                    if (context instanceof VPrimeSearchActivity)
                        ((VPrimeSearchActivity) context).startIdleCountDown();

                } else {

                    // Otherwise music is paused and the video screen opens in info mode with the
                    // clip and the whole container as recommendations. Both go into the bundle as
                    // Serializable values.
                    ObbenoUtils.pauseMusic();
                    Intent videoActivity = new Intent(context, VideoNewActivity.class);

                    //Bundle contains the clip and the recommendations
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("clip", selectedClip);
                    bundle.putSerializable("recommendations", container);
                    bundle.putBoolean("isEpisodic", false);
                    bundle.putString("pageid", TrackingConstants.SEARCH_RESULTS);
                    bundle.putBoolean("isInfo", true);
                    videoActivity.putExtras(bundle);
                    context.startActivity(videoActivity);

                }


                break;

            case R.id.tile_favorites:
                try {
                    // An analytics failure is swallowed so the favourite handling below still
                    // runs.
                    AnalyticsTracker.getInstance().reportPageView(TrackingConstants.ADD_TO_WATCHLIST, TrackingConstants.SEARCH_RESULTS, TrackingConstants.DEFAULT_ALT, null, null, -1, 0, 0);
                } catch (Exception e) {
                }

                // check if user is a guest or real user
                if ("guest".equalsIgnoreCase(ObbenoPrime.getInstance().getCurrentUser().getUserType())) {
                    // user is a guest
                    // Show the sign up activity
                    Intent intent = new Intent(context, SignUpActivity.class);
                    if (selectedClip != null)
                        intent.putExtra("clip", selectedClip);
                    // Guests are sent to sign up instead of saving. FLAG_ACTIVITY_NEW_TASK lets
                    // startActivity work when the context is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("IS_PURCHASE_FLOW", false);
                    intent.putExtra("is_drm_flow", false);
                    context.startActivity(intent);
                } else {

                    // The clip is saved only when the flag from getView is present and false.
                    // Afterwards the flag is set true, so a repeat tap shows the "already in
                    // favourites" toast instead of saving again.
                    if (v.getTag(R.drawable.fav_off) != null && !(Boolean) v.getTag(R.drawable.fav_off)) {
                        ((ObbenoPrime) context.getApplicationContext()).getImageCache().saveClip(selectedClip);
                        ((ImageView) v).setBackgroundResource(R.drawable.fav_on);
                        v.setTag(R.drawable.fav_off, true);
                        Toast.makeText(context, context.getString(R.string.clip_added_to_favorite), Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(context, context.getString(R.string.video_already_in_favorite), Toast.LENGTH_SHORT).show();
                    }

                }
                break;

            default:
                break;
        }
    }

    /**
     * Asks for confirmation before pausing. Yes calls pauseDownloads with no clip argument and
     * then sleeps 100 ms on the dialog's click thread; No just dismisses the dialog.
     */
    private void pauseDownload() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        try {
                            downloadManager.pauseDownloads();
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Are you sure you want to pause download?").setPositiveButton("Yes", onClickListener)
                .setNegativeButton("No", onClickListener);
        builder.show();
    }

    @Override
    public void onProgress(long progress, long max, ClipDownloader downloader) {

        DebugLog.logWarningTag(TAG, "id:" + downloader.getClip().getId() + " max:" + max + " progress:" + progress);
        View itemView = findItemView(downloader);
        if (itemView != null) {
            SearchTileHolder holder = (SearchTileHolder) itemView.getTag();
            if (holder != null) {
                // A timestamp entry means completion was recorded for this clip. While the entry
                // exists, progress events do not restart the animation. onPaused adds entries;
                // error, pause and status changes remove them.
                if (!ObbenoPrime.getTimestamps().containsKey(downloader.getClip().getId())) {
                    // The download_progress background is cast to AnimationDrawable, so that
                    // resource must stay an animation. Each event restarts the animation and
                    // replaces downloadAnimation.
                    holder.downloadButton.setBackgroundResource(R.drawable.download_progress);
                    downloadAnimation = (AnimationDrawable) holder.downloadButton.getBackground();
                    downloadAnimation.start();
                }
            }
        }
    }

    @Override
    public void onStarted(ClipDownloader downloader) {
    }


    @Override
    public void onPaused(ClipDownloader downloader) {
        DebugLog.logWarningTag(TAG, "onPaused:" + downloader.getClip().getId());
        final View itemView = findItemView(downloader);
        // The clip's progress is recorded only when its row is visible. The map entry then blocks
        // onProgress from restarting the animation.
        if (itemView != null && itemView.getTag() != null && itemView.getTag() instanceof SearchTileHolder) {
            ObbenoPrime.getTimestamps().put(downloader.getClip().getId(), downloader.getClip().getDownloadProgress());
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((SearchTileHolder) itemView.getTag()).downloadButton.setBackgroundResource(R.drawable.icon_cloud_queue_big);
                }
            });
        }
    }


    @Override
    public void onDecrypting(ClipDownloader downloader) {
        // Dropping the entry lets progress events animate this clip again.
        ObbenoPrime.getTimestamps().remove(downloader.getClip().getId());
    }

    @Override
    public void onDeleted(ClipDownloader downloader) {

        try {
            ObbenoPrime.getTimestamps().remove(downloader.getClip().getId());
        } catch (Exception e) {
        }

        try {
            // The lookup relies on Clip.equals, so it finds the clip in this list when an equal
            // clip is passed, and resets that clip's progress to 0.
            if (clips.contains(downloader.getClip())) {
                int index = clips.indexOf(downloader.getClip());
                Clip clip = clips.get(index);
                clip.setDownloadProgress(0);
            }
        } catch (NullPointerException e) {
            DebugLog.logWarningTagWithError(TAG, "OnDeleted NPE encountered", e);
        }

        View itemView = findItemView(downloader);

        if (itemView != null) {
            SearchTileHolder holder = (SearchTileHolder) itemView.getTag();
            if (holder != null) {
                // Restores the plain download icon, matching what getView shows when there is no
                // status.
                holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_download_selector);
            }
        }
    }

    @Override
    public void onStatusChanged(DownloadState status, ClipDownloader downloader) {

        // Every status change clears the clip's entry, whether or not its row is on screen.
        ObbenoPrime.getTimestamps().remove(downloader.getClip().getId());
        DebugLog.logWarningTag(TAG, "onFinished - status: " + status + " id: " + downloader.getClip().getId());

        View itemView = findItemView(downloader);

        if (itemView != null && itemView.getTag() != null && itemView.getTag() instanceof SearchTileHolder) {
            try {
                SearchTileHolder holder = (SearchTileHolder) itemView.getTag();
                // Only SUCCESSFUL and ERROR repaint the button; every other status leaves the icon
                // as it is.
                switch (status) {
                    case SUCCESSFUL:
                        holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_download_completed);
                        break;

                    case ERROR:
                        holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_download_failed);
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Supplies the view currently showing a given adapter position. findItemView treats null as
     * meaning no visible row.
     */
    public interface ItemViewProvider {
        public View getItemView(int position);
    }

    /**
     * Caches a tile's subviews; getView creates one per inflated row and stores it as the view's
     * tag.
     */
    class SearchTileHolder {
        ImageView tileImage;
        ImageView categoryBadge;
        ImageView lockBadge;
        TextView titleText;
        TextView ratingText;
        ImageView downloadButton;
        ImageView infoButton;
        ImageView favoritesButton;

        private SearchTileHolder() {
        }
    }
}
