/*
 * Shows the downloaded TV-show clips in a grid and lets the user play, pause, resume or delete
 * them. Each onResume builds a fresh DownloadTileAdapter from DownloadManager and installs the
 * click handlers. Each tap first reloads the videoUrls and clips lists from the manager, then
 * branches on the clip's download state. The two lists are treated as parallel, so an index found
 * in videoUrls selects the matching entry in clips. The fragment also serves as the adapter's
 * TileViewProvider, mapping adapter positions to the grid children currently on screen.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.VideoActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.xmlmodels.Clip;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloaded Videos Fragment
 * 
 */
public class DownloadedVideosFragment extends SherlockFragment implements DownloadTileAdapter.TileViewProvider {

    private static final String TAG = DownloadedVideosFragment.class.getSimpleName();

    /**
     * Set in onAttach; the tap handlers pass it to BillingManager and check or cast it to
     * HomeActivity.
     */
    private Activity activity;
    private GridView gridView;
    private Button playAllButton;
    private DownloadTileAdapter adapter;
    /**
     * Replaced wholesale by reloadDownloads on every tap and on Play All; playLocalVideos assumes
     * the same index addresses the same clip in videoUrls and clips.
     */
    private ArrayList<String> videoUrls = new ArrayList<String>();
    private Handler handler = new Handler();
    private ArrayList<Clip> clips = new ArrayList<Clip>();
    /**
     * Index of the tapped clip's path in videoUrls, or -1 when the path is absent; -1 makes
     * clips.get throw inside playLocalVideos, and the caller's catch prints the exception.
     */
    private int currentIndex = 0;
    private DownloadManager downloadManager = DownloadManager.getInstance();
    /**
     * Read from the grid_columns resource in bindViews and used by reportPagePosition to turn a
     * flat position into a row and a column.
     */
    int columnCount = 0;

    public DownloadedVideosFragment() {
        // Default Constructor
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_videos, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up here, before onResume touches gridView and playAllButton.
        bindViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume, so downloads that changed while paused show up;
        // the listeners read the adapter field when clicked, so they always use the newest one.
        refreshGrid();
        setItemListeners();
    }

    @Override
    public void onPause() {
        // Unregisters the adapter from DownloadManager while the fragment is paused; refreshGrid
        // registers a new adapter on the next resume.
        onPauseHook();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void bindViews(View view) {
        gridView = (GridView) view.findViewById(R.id.tile_grid);
        playAllButton = (Button) view.findViewById(R.id.play_all_button);
        columnCount = getResources().getInteger(R.integer.grid_columns);
        gridView.setNumColumns(columnCount);
        // The grid shows no_downloaded_txt in its place whenever the adapter has no items.
        gridView.setEmptyView(view.findViewById(R.id.no_downloaded_txt));
    }

    private void setItemListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Reloading first means the indexOf lookups below search the manager's current
                    // downloaded paths, not a copy from an earlier tap.
                    reloadDownloads();
                    // Exceptions here, such as a zero column count, are caught by the outer
                    // handler and abort the tap.
                    reportPagePosition(position);
                    Clip clip = (Clip) adapter.getItem(position);
                    String videoUrl = clip.getDes();
                    // Branches are tested in order: success plays, downloading offers pause,
                    // queued offers resume, and only a status matching none of those reaches the
                    // progress test.
                    DownloadState status = downloadManager.getStatus(clip);
                    if (DownloadState.SUCCESSFUL == status) {
                        currentIndex = videoUrls.indexOf(videoUrl);
                        try {
                            // An expired user opening a paid clip is sent to BillingManager when
                            // online; when offline a HomeActivity host shows its
                            // subscription-expired screen, and other hosts do nothing.
                            if (ObbenoPrime.getInstance().getCurrentUser().isExpired() && clip.getPaid().equalsIgnoreCase("true")) {
                                if (ObbenoPrime.getInstance().checkNetwork()) {
                                    BillingManager.getInstance().playList(activity, videoUrls, clips, currentIndex, TrackingConstants.SAVED_TV_SHOWS);
                                } else if (activity instanceof HomeActivity) {
                                    ((HomeActivity) activity).showSubscriptionExpired();
                                }
                            } else {
                                // Starts the local playlist at the tapped clip with Play All off.
                                playLocalVideos(videoUrls, currentIndex, false);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (DownloadState.DOWNLOADING == status) {
                        handleItemTap(true, clip);
                    } else if (DownloadState.QUEUED == status) {
                        handleItemTap(false, clip);
                    } else if (clip.getDownloadProgress() > (1024 * 100)) {
                        try {
                            currentIndex = videoUrls.indexOf(clip.getDes());
                            playLocalVideos(videoUrls, currentIndex, false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        handleItemTap(false, clip);
                    } else if (DownloadState.ERROR == status) {
                        // Reached only when progress is 102400 or less, because the progress
                        // branch above is tested first.
                        handleItemTap(false, clip);
                    }
                } catch (Exception e) {
                    DebugLog.logWarningWithError("myvidoes.onitemclick: " + e.toString(), e);
                }
            }
        });

        playAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reloadDownloads();
                // Play All starts at index 0 with isPlayAll true; when the manager reports no
                // downloaded paths nothing happens.
                if (videoUrls.size() > 0) {
                    playLocalVideos(videoUrls, 0, true);
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Captured as final so the dialog listener, which runs later, deletes the clip
                // that was long-pressed.
                final Clip clip = (Clip) adapter.getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                try {
                                    // The clip is removed from the manager, the adapter, the URL
                                    // list and the clips list in that order; the cast needs a
                                    // HomeActivity host, and any exception stops the remaining
                                    // steps and is printed.
                                    downloadManager.deleteClip(clip);
                                    adapter.removeClip(clip);
                                    videoUrls.remove(clip.getDes());
                                    ((HomeActivity) activity).onClipDeleted(clip.getId());
                                    clips.remove(clip);
                                    adapter.notifyDataSetChanged();
                                    // Once the grid is empty, Play All is hidden and both cached
                                    // lists are emptied.
                                    if (adapter.getCount() == 0) {
                                        playAllButton.setVisibility(View.GONE);
                                        videoUrls.clear();
                                        clips.clear();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Do nothing
                                break;
                        }
                    }
                };
                builder.setMessage("Are you sure you want to delete " + clip.getTitle() + "?")
                        .setNegativeButton("No", dialogClickListener).setPositiveButton("Yes", dialogClickListener);
                builder.show();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    private void reloadDownloads() {
        try {
            // The old lists are emptied before the fields are pointed at new ones from the
            // manager.
            videoUrls.clear();
            clips.clear();
            // If either call throws, the exception is printed and the fields keep what was already
            // assigned, so videoUrls can be new while clips is still the emptied old list.
            videoUrls = DownloadManager.getInstance().getDownloadedPaths(ContentType.TV_SHOWS);
            clips = DownloadManager.getInstance().getDownloadedClips(ContentType.TV_SHOWS);
            DebugLog.logWarningTag(TAG, "downloaded videos added successfully:" + videoUrls);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void playLocalVideos(ArrayList<String> urls, int currentIndex, boolean isPlayAll) {
        Intent playVideo = new Intent(getActivity(), VideoActivity.class);
        DebugLog.logWarningTag(TAG, "opening local file:" + urls);
        // The index refers to urls, while the clip extra is taken from the clips field; an index
        // outside clips throws IndexOutOfBoundsException before the activity starts.
        playVideo.putStringArrayListExtra("video_url", urls);
        playVideo.putExtra("current_index", currentIndex);
        playVideo.putExtra("Play_all", isPlayAll);
        playVideo.putExtra("pageid", TrackingConstants.SAVED_TV_SHOWS);
        playVideo.putExtra("multiple_videos", true);
        playVideo.putExtra("lock_landscape", true);
        playVideo.putExtra("clip_list", clips);
        playVideo.putExtra("clip", clips.get(currentIndex));
        startActivity(playVideo);
    }

    /**
     * Plays one clip: its des value is passed as a single URL with multiple_videos false. Used
     * offline and for the Play button in the download dialog.
     */
    private void playClip(Clip clip) {
        Intent playVideo = new Intent(getActivity(), VideoActivity.class);
        playVideo.putExtra("video_url", clip.getDes());
        playVideo.putExtra("multiple_videos", false);
        playVideo.putExtra("pageid", TrackingConstants.SAVED_TV_SHOWS);
        playVideo.putExtra("lock_landscape", true);
        playVideo.putExtra("clip_title", clip.getTitle());
        playVideo.putExtra("clip", clip);
        startActivity(playVideo);
    }

    private void handleItemTap(boolean isDownloading, Clip clip) {
        // Online the user chooses between pausing or resuming and playing; offline the clip is
        // played directly, since the dialog's download actions need the network.
        if (ObbenoPrime.getInstance().checkNetwork()) {
            showDownloadDialog(isDownloading, clip);
        } else {
            try {
                playClip(clip);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void showDownloadDialog(final boolean isDownloading, final Clip clip) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        try {
                            if (isDownloading) {
                                // Pause calls pauseDownloads with no clip argument, while Resume
                                // restarts this clip's download and then asks the manager to
                                // update its state.
                                downloadManager.pauseDownloads();
                            } else {
                                downloadManager.startDownload(clip, getActivity(), TrackingConstants.SAVED_TV_SHOWS, "unknown", null, false);
                                downloadManager.updateDownloadState();
                            }
                            // Dialog listeners run on the main thread, so this 100 ms sleep holds
                            // the UI before the adapter redraws the tiles with the new state.
                            Thread.sleep(100);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        try {
                            playClip(clip);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (isDownloading) {
            // In both dialogs the negative button plays the clip instead of cancelling.
            builder.setMessage("Are you sure you want to pause download?").setPositiveButton("Pause", dialogClickListener).setNegativeButton("Play", dialogClickListener);
        } else {
            builder.setMessage("Are you sure you want to resume download?").setPositiveButton("Resume", dialogClickListener).setNegativeButton("Play", dialogClickListener);
        }
        builder.show();
    }

    private void onPauseHook() {
        downloadManager.removeListener(adapter);
    }

    private void refreshGrid() {
        // The grid lists every clip the manager holds under TV_SHOWS; the adapter also receives
        // playAllButton.
        List<Clip> result = downloadManager.getClipsByCategory(ContentType.TV_SHOWS);
        adapter = new DownloadTileAdapter(result, getActivity(), playAllButton, ContentType.TV_SHOWS);
        gridView.setAdapter(adapter);
        // Both branches leave Play All hidden; an empty grid also drops the cached URL and clip
        // lists.
        if (adapter.getCount() > 0) {
            playAllButton.setVisibility(View.GONE);
        } else {
            playAllButton.setVisibility(View.GONE);
            videoUrls.clear();
            clips.clear();
        }

        // The adapter calls getTileView to reach on-screen tiles, and the manager receives the
        // adapter as its observer, undone by onPauseHook.
        adapter.setTileViewProvider(this);
        DownloadManager.getInstance().setObserver(adapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the grid is updated here; columnCount keeps the value read in bindViews.
        gridView.setNumColumns(getResources().getInteger(R.integer.grid_columns));
    }

    /**
     * Maps an adapter position to a visible child; with first visible position 8, index 10 gives
     * child 2 if the grid has more than 2 children, otherwise null, because the grid holds views
     * only for visible rows.
     */
    private View getViewAt(int index) {
        View child = null;
        int wantedChild = index - gridView.getFirstVisiblePosition();
        if (wantedChild >= 0 && wantedChild < gridView.getChildCount()) {
            DebugLog.logWarningTag(TAG, "wantedChild:" + wantedChild + " index:" + index);
            child = gridView.getChildAt(wantedChild);
        }
        return child;
    }

    @Override
    public View getTileView(int index) {
        return getViewAt(index);
    }

    private void reportPagePosition(int pos) {
        // Converts to 1-based row and column: with 3 columns, position 7 gives row 7 / 3 + 1 = 3
        // and column 7 % 3 + 1 = 2.
        int rowNum = pos / columnCount;
        rowNum = rowNum + 1;
        int colNum = pos % columnCount;
        colNum = colNum + 1;
        ObbenoPrime.getInstance().setScreenSize(rowNum, colNum);
    }
}
