/*
 * Shows the favorite clips held in the application's image cache as a grid and lets the user play,
 * open or remove them. onCreate builds the views through initViews and refreshGrid, which bind one
 * ClipTileAdapter3 to the grid and register this activity for taps and long presses. onResume
 * reloads the cached list into that same adapter. A tap plays a downloaded file locally, hands
 * playback to BillingManager, or opens PlaylistActivity. A long press opens showConfirmDialog,
 * which also serves the network-off prompt, and its yes button deletes the clip and reloads the
 * list. The activity is also PagerController's secondary listener, so pager events can rebuild the
 * grid or close the screen.
 */
package com.obbeno.primeapp.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.widget.PullToRefreshView;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.Container;

import java.net.URLDecoder;
import java.util.List;

import unnamed.AnalyticsTracker;
import unnamed.BillingManager;
import unnamed.ClipTileAdapter3;
import unnamed.DebugLog;
import unnamed.DownloadManager;
import unnamed.DownloadState;
import unnamed.InternetBackDialog;
import unnamed.PagerController;
import unnamed.PagerListener;
import unnamed.ResultListener;
import unnamed.TrackingConstants;

public class MyFavoritesActivity extends BaseActivity implements
        PagerListener, View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private static final String logTag = MyFavoritesActivity.class.getSimpleName();
    /**
     * Set to this activity in initViews; used for the adapter, intents and toasts.
     */
    private Context context;
    /**
     * Always reloaded from the image cache after a deletion and on resume, so it matches what the
     * adapter shows; a tap wraps the whole list in a Container for playback.
     */
    private List<Clip> clips;
    private GridView gridView;
    private LinearLayout noFavoritesHolder;
    private ClipTileAdapter3 adapter;
    /**
     * Read from resources once and applied on every refreshGrid call.
     */
    private int columnCount;
    private DownloadManager downloadManager = DownloadManager.getInstance();
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Set by playClip just before requestPlayback, which reads this field and selectedContainer.
     */
    private Clip selectedClip;
    private Container selectedContainer;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favorites);
        if (getResources().getBoolean(R.bool.lock_portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        initViews();
        // Registered only after initViews, because the pager callback startIdleCountDown calls
        // refreshGrid, which needs gridView and the list.
        PagerController.getInstance().setSecondaryListener(this);
    }

    private void initViews() {
        // Must be set before refreshGrid, which builds the adapter with this context.
        this.context = this;
        this.columnCount = getResources().getInteger(R.integer.grid_columns);
        setupCustomActionBar(getResources().getString(R.string.my_favorites), true);
        navButton.setOnClickListener(this);
        titleText.setOnClickListener(this);
        // Loaded before refreshGrid because the adapter is constructed from this list.
        this.clips = ((ObbenoPrime) getApplication()).getImageCache().getClips();
        gridView = ((GridView) findViewById(R.id.tile_grid));
        noFavoritesHolder = ((LinearLayout) findViewById(R.id.layout_no_favorites_holder));
        PullToRefreshView mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        // With pull-to-refresh off, the grid only changes on resume, after a deletion, after
        // playback or on a pager callback.
        mPullToRefreshView.disableRefresh();
        refreshGrid();
    }

    /**
     * Maps an adapter position to its on-screen child, or null when it is scrolled out of view;
     * e.g. with first visible position 6, index 8 gives child 2, while index 4 gives -2 and
     * returns null.
     */
    private View getViewAtPosition(final int index) {
        final int wantedChild = index - this.gridView.getFirstVisiblePosition();
        if ((wantedChild >= 0) && (wantedChild < this.gridView.getChildCount())) {
            DebugLog.logWarningTag(logTag, "wantedChild:" + wantedChild + " index:" + index);
            return this.gridView.getChildAt(wantedChild);
        }
        return null;
    }

    private void showProgress() {
        setProgressBarIndeterminateVisibility(true);
    }

    @Override
    protected void onDestroy() {
        // Detaches the adapter from the shared download manager before the activity goes away.
        downloadManager.removeListener(adapter);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics failures are swallowed so they never stop the grid from being reloaded below.
        try {
            AnalyticsTracker.getInstance().reportPageView(
                    TrackingConstants.WATCHLIST, TrackingConstants.MENU,
                    TrackingConstants.DEFAULT_ALT, null, null, -1, 0, 0);
        } catch (Exception e) {
        }
        // On a later resume the existing adapter is reused and only its data is swapped; the first
        // time, the grid is built instead.
        if (adapter != null) {
            clips = ((ObbenoPrime) getApplication()).getImageCache().getClips();
            adapter.replaceClips(clips);
            adapter.notifyDataSetChanged();
        } else {
            refreshGrid();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stays -1 when the tile's grandparent is not found, so setScreenSize then receives 0 as
        // the column.
        int screenCol = -1;
        // Progress is shown before any branch, including the network-off prompt.
        showProgress();
        Clip clip = (Clip) view.getTag(R.id.clip_tag);
        String _title = clip.getTitle();
        if (ObbenoPrime.getInstance().isNetworkUnavailable()) {
            // A null anchor makes the dialog's yes button go offline instead of deleting.
            this.showConfirmDialog(getResources().getString(R.string.internet_off), null, getString(R.string.internet_off_go_offline), getString(R.string.internet_off_not_now));
        } else {
            if (("clip".equals(clip.getType()))) {
                if ((gridView != null) && (parent.getParent() != null)) {
                    // indexOfChild returns -1 if that view is not a direct child of the grid; e.g.
                    // index 0 and tap position 3 give setScreenSize(1, 4).
                    screenCol = gridView.indexOfChild((View) parent.getParent());
                }
                ObbenoPrime.getInstance().setScreenSize(screenCol + 1, position + 1);
                Container cntr = new Container();
                cntr.setClip(clips);
                if (downloadManager.getStatus(clip) == DownloadState.SUCCESSFUL) {
                    // Already downloaded: play the local copy
                    Intent intent = new Intent(context, VideoActivity.class);
                    // The directory string is joined directly to the clip id and ".3gp" with no
                    // separator added, so it must already end in one.
                    String localPath = downloadManager.getClipStore().getDownloadDir() + clip.getId() + ".3gp";
                    DebugLog.logWarningTag(logTag, "opening local file:" + localPath);
                    intent.putExtra("video_url", localPath);
                    intent.putExtra("lock_landscape", true);
                    intent.putExtra("is_addtofavorite", true);
                    intent.putExtra("pageid", TrackingConstants.HOMEPAGE);
                    intent.putExtra("clip_title", _title);
                    intent.putExtra("clip", clip);
                    startActivity(intent);
                } else {
                    this.playClip(clip, cntr);
                }
            } else if (("playlist".equals(clip.getType()))) {
                if ((gridView != null) && (parent.getParent() != null)) {
                    screenCol = gridView.indexOfChild((View) parent.getParent());
                }
                ObbenoPrime.getInstance().setScreenSize(screenCol + 1, position + 1);
                Intent cIntent = new Intent(context, PlaylistActivity.class);
                cIntent.putExtra("clip", clip);
                cIntent.putExtra("isEpisodic", true);
                String pgid = TrackingConstants.WATCHLIST;
                // Sends the watchlist page id with spaces removed; PlaylistActivity reads "pageid"
                // for its page-view report.
                cIntent.putExtra("pageid", pgid != null ? pgid.replace(" ", "") : "");
                context.startActivity(cIntent);
            }
        }
    }

    /**
     * Stores the clip and container in fields for requestPlayback; a null clip leaves them
     * unchanged and starts nothing.
     */
    private void playClip(Clip clip, Container cntr) {
        showProgress();
        if (clip != null) {
            selectedClip = clip;
            selectedContainer = cntr;
            if (clip.getPaid().equalsIgnoreCase("true")) {
                DebugLog.logInfo("Sam c=if check ");
                selectedClip = clip;
                selectedContainer = cntr;
                requestPlayback();
            } else {
                requestPlayback();
            }
        }

    }

    private void requestPlayback() {
        String pageId = TrackingConstants.WATCHLIST;
        // A status of 0 from billing rebuilds the grid through refreshGrid; any other status
        // leaves it as is.
        BillingManager.getInstance().playWithFavorite(this.context, true, selectedClip, false, selectedContainer, pageId, new ResultListener() {

            @Override
            public void onResult(int status, String error) {
                if (status == 0) {
                    refreshGrid();
                }
            }
        });
    }

    /**
     * Creates the adapter once and reuses it afterwards, then re-binds it, the empty view and
     * listeners on each call. The view provider lets the adapter reach on-screen tiles through
     * getViewAtPosition. Any exception is logged and swallowed, leaving the grid as it was.
     */
    private void refreshGrid() {
        try {
            gridView.setNumColumns(columnCount);
            if (adapter == null)
                adapter = new ClipTileAdapter3(clips, context);
            adapter.setOfflineMode(false);
            gridView.setAdapter(adapter);
            gridView.setEmptyView(noFavoritesHolder);
            adapter.setViewProvider(new ClipTileAdapter3.ViewProvider() {
                @Override
                public View getViewAt(int index) {
                    return getViewAtPosition(index);
                }
            });
            gridView.setOnItemClickListener(this);
            gridView.setOnItemLongClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebugTag(logTag, "refreshView " + e.getMessage());
        }
    }

    @Override
    public void startIdleCountDown() {
        // This pager callback only rebuilds the grid.
        refreshGrid();
    }

    @Override
    public void resetConfiguration() {
    }

    @Override
    public void onPageSelected2(int position) {
        // Any negative page position closes this screen.
        if (position < 0) {
            try {
                finish();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs later through the handler: when HomeActivity reports pages, it selects the last one and
     * closes this screen, e.g. 5 pages selects page 4; with 0 pages nothing happens.
     */
    public void startSessionCounter() {
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (HomeActivity.getPageCount() != 0) {
                    HomeActivity.pager.setSelectedPage(HomeActivity.getPageCount() - 1);
                    finish();
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_text:
            case R.id.navButton: {
                finish();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Assumes the adapter position indexes the same list held in clips.
        DebugLog.logWarningTag(logTag, "Long Pressed item for delete " + clips.get(position));
        Clip clip = (Clip) view.getTag(R.id.clip_tag);
        String title = clip.getTitle();
        try {
            // Decoded only for display; if decoding fails the raw title is kept.
            title = URLDecoder.decode(title, "UTF-8");
        } catch (Exception e) {
        }
        // Passing the tile view as anchor makes the yes button delete that tile's clip.
        showConfirmDialog(getResources().getString(R.string.delete_favorite) + " '" + title + "' from Watch-List.", view, getString(R.string.delete_yes), getString(R.string.delete_no));
        return true;
    }

    /**
     * Kept so onBackPressed can dismiss a dialog that is still open.
     */
    private InternetBackDialog dialog;

    // A null anchor means the dialog offers going offline; otherwise it confirms removing the anchor's clip
    public void showConfirmDialog(String message, final View anchor, String positiveText,
                                  String negativeText) {
        // The later button only cancels the dialog; the yes button's action depends on the anchor.
        dialog = new InternetBackDialog.Builder(this).setMessage(
                message).setYesButton(positiveText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (anchor == null) {
                    goOffline();
                } else {
                    ((ObbenoPrime) getApplication()).getImageCache().deleteClip(((Clip) anchor.getTag(R.id.clip_tag)).getId());
                    clips = ((ObbenoPrime) getApplication()).getImageCache().getClips();
                    adapter.replaceClips(clips);
                    adapter.notifyDataSetChanged();
                    dialog.cancel();
                    Toast.makeText(context, context.getString(R.string.clip_removed_from_favorite), Toast.LENGTH_SHORT).show();
                }
            }
        }).setLaterButton(getResources().getString(R.string.delete_no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        })
                .create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Puts the home pager into offline mode, refreshes it and selects its last page, updates
     * download state and then closes this screen.
     */
    private void goOffline() {
        HomeActivity.pager.setClickale(false);
        HomeActivity.pager.setAppOfflineMode(true);
        HomeActivity.pager.refresh();
        HomeActivity.pager.setSelectedPage(HomeActivity.getPageCount() - 1);
        if (ObbenoPrime.getInstance().isReady())
            ObbenoPrime.getInstance().setReady(true);
        downloadManager.updateDownloadState();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Dismissed first so the dialog is not left open while the activity finishes.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onBackPressed();
    }

}
