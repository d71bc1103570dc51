/*
 * Shows downloaded song clips in a grid and turns taps into playback, pausing or resuming a
 * download, or deletion, tagging each playback with the saved-songs page id. onResume builds a
 * fresh DownloadTileAdapter from the manager's song clips, registers it as observer and attaches
 * listeners; onPause unregisters it. Taps reload the downloaded path and clip lists from the
 * manager, then act on the clip's download state. The fragment also supplies the adapter with the
 * grid child view for a given position.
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

public class MyVideosSecondaryFragment extends SherlockFragment implements DownloadTileAdapter.TileViewProvider {

	private static final String logTag = MyVideosSecondaryFragment.class.getSimpleName();
	private GridView gridView;
	private DownloadTileAdapter adapter;
	/**
	 * Song paths from the manager; playVideoList indexes this and clips with the same number, so
	 * their orders must agree.
	 */
	private ArrayList<String> videoPaths = new ArrayList<String>();
	private Handler handler = new Handler();
	/**
	 * Downloaded song clips, sent as a whole to the player.
	 */
	private ArrayList<Clip> clips = new ArrayList<Clip>();
	/**
	 * Start index found with indexOf on videoPaths, which yields -1 for a value not in the list.
	 */
	private int currentIndex = 0;
	private DownloadManager downloadManager = DownloadManager.getInstance();
	private Button playAllButton;
	/**
	 * Host kept from onAttach; used for billing and for HomeActivity calls.
	 */
	private Activity activity;
	
	@Override
	public void onAttach(Activity activity) {
		this.activity= activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.my_videos, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding the adapter on every resume picks up downloads that changed while paused; the
		// listeners are then set again over the previous ones.
		refreshGrid();
		setListeners();
	}

	@Override
	public void onPause() {
		// Stops the download manager from updating the adapter while the fragment is paused.
		stopUpdates();
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void initViews(View view) {
		gridView = (GridView) view.findViewById(R.id.tile_grid);
		playAllButton = (Button) view.findViewById(R.id.play_all_button);
		// selectPosition divides by this, so it has to be set before any tap is handled.
		columnCount = getResources().getInteger(R.integer.grid_columns);
		gridView.setNumColumns(columnCount);
		gridView.setEmptyView(view.findViewById(R.id.no_downloaded_txt));	

	}

	private void setListeners() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				try {
					// play current video in list of videos
					reloadVideos();
					// The path and clip lists are reloaded first so the lookup below sees current
					// downloads.
					selectPosition(position);
					Clip clip = (Clip) adapter.getItem(position);
					String uri = clip.getDes();
					DownloadState status = downloadManager.getStatus(clip);
					if (DownloadState.SUCCESSFUL == status) {
						// The clip is located by its getDes() value, not the grid position,
						// because the grid and this list come from different manager calls.
						currentIndex = videoPaths.indexOf(uri);
						
						try {
							// An expired user tapping a clip flagged paid goes to the billing
							// manager when online; offline, a HomeActivity host shows the expiry
							// notice and any other host does nothing.
							if (ObbenoPrime.getInstance().getCurrentUser().isExpired() && clip.getPaid().equalsIgnoreCase("true")) {
								if (ObbenoPrime.getInstance().checkNetwork()) {
									BillingManager.getInstance().playList(activity, videoPaths, clips, currentIndex, TrackingConstants.SAVED_SONGS);
								} else {
									if (activity instanceof HomeActivity) {
										((HomeActivity) activity).showSubscriptionExpired();
									}
								}
							} else {
								playVideoList(videoPaths, currentIndex, false);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (DownloadState.DOWNLOADING == status) {
						handleClipTap(true, clip);
					} else if (DownloadState.QUEUED == status) {
						handleClipTap(false, clip);
					} else if (clip.getDownloadProgress() > 100 * 1024) {
						try {
							currentIndex = videoPaths.indexOf(clip.getDes());
							playVideoList(videoPaths, currentIndex, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
						handleClipTap(true, clip);
					} else if (DownloadState.ERROR == status) {
						handleClipTap(false, clip);
					}
				} catch (Exception e) {
					DebugLog.logWarningWithError("myvidoes.onitemclick: " + e.toString(), e);
				}
			}
		});

		playAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadVideos();
				// Play-all needs at least one downloaded path and always begins at index 0.
				if (videoPaths.size() > 0) {
					playVideoList(videoPaths, 0, true);
				}
			}
		});

		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final Clip clip = (Clip) adapter.getItem(position);
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							try {
								// Deletes in order from the manager, the adapter, both lists and
								// the host's unwatched list, which requires the host to be a
								// HomeActivity.
								downloadManager.deleteClip(clip);
								adapter.removeClip(clip);
								videoPaths.remove(clip.getDes());
								clips.remove(clip);
	                            ((HomeActivity) activity).removeUnwatchedVideo(clip.getId());
								adapter.notifyDataSetChanged();
								// With the grid empty, play-all is hidden and both lists are
								// reset.
								if(adapter.getCount() == 0){
								playAllButton.setVisibility(View.GONE);
								videoPaths.clear();
								clips.clear();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						}
					}
				};

				// "No" shares the listener but is not handled, so it only dismisses.
				alertBuilder.setMessage("Are you sure you want to delete " + clip.getTitle() + "?").setNegativeButton("No", dialogClickListener).setPositiveButton("Yes", dialogClickListener);
				alertBuilder.show();
				// True marks the long press as handled, keeping the item click from also running.
				return true;
			}
		});
	}

	private void reloadVideos() {
		try {
			// The previous list objects are cleared, then the fields are swapped for the manager's
			// song lists.
			videoPaths.clear();
			clips.clear();
			videoPaths = DownloadManager.getInstance().getDownloadedPaths(ContentType.SONGS);
			clips = DownloadManager.getInstance().getDownloadedClips(ContentType.SONGS);
			DebugLog.logWarningTag(logTag, "downloaded videos added successfully:" + videoPaths);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the player on the whole path list at index, with clips.get(index) as the current
	 * clip, which assumes clips lines up with the path list.
	 */
	private void playVideoList(ArrayList<String> videoPaths, int index, boolean playAll) {
		Intent playVideoIntent = new Intent(getActivity(), VideoActivity.class);
		DebugLog.logWarningTag(logTag, "opening local file:" + videoPaths);
		playVideoIntent.putStringArrayListExtra("video_url", videoPaths);
		playVideoIntent.putExtra("current_index", index);
		playVideoIntent.putExtra("Play_all", playAll);
		playVideoIntent.putExtra("pageid", TrackingConstants.SAVED_SONGS);
		playVideoIntent.putExtra("multiple_videos", true);
		playVideoIntent.putExtra("lock_landscape", true);
		playVideoIntent.putExtra("clip_list", clips);
		playVideoIntent.putExtra("clip", clips.get(index));
		startActivity(playVideoIntent);
	}

	/**
	 * Single-clip playback: only this clip's getDes() value and title are sent, with no list or
	 * index.
	 */
	private void playClip(Clip clip) {
		Intent playVideoIntent = new Intent(getActivity(), VideoActivity.class);
		playVideoIntent.putExtra("video_url", clip.getDes());
		playVideoIntent.putExtra("multiple_videos", false);
		playVideoIntent.putExtra("pageid", TrackingConstants.SAVED_SONGS);
		playVideoIntent.putExtra("lock_landscape", true);
		playVideoIntent.putExtra("clip_title", clip.getTitle());
		playVideoIntent.putExtra("clip", clip);

		startActivity(playVideoIntent);

	}

	/**
	 * When the network check passes, the user chooses in a dialog; otherwise the clip plays at
	 * once.
	 */
	private void handleClipTap(boolean isDownloading, Clip clip) {
		if (ObbenoPrime.getInstance().checkNetwork()) {
			showDownloadDialog(isDownloading, clip);
		} else {
			try {
				playClip(clip);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pause stops downloads through the manager; Resume starts this clip's download and updates
	 * state; Play opens the clip.
	 */
	private void showDownloadDialog(final boolean isDownloading, final Clip clip) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					try {
						if (isDownloading) {
							downloadManager.pauseDownloads();
						} else {
							downloadManager.startDownload(clip, getActivity(), TrackingConstants.SAVED_SONGS, "unknown", null, false);
							downloadManager.updateDownloadState();
						}
						// Waits 100 ms on the calling thread before the grid is told to redraw.
						Thread.sleep(100);
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					try {
						playClip(clip);
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (isDownloading) {
			builder.setMessage("Are you sure you want to pause download?").setPositiveButton("Pause", dialogClickListener).setNegativeButton("Play", dialogClickListener).show();
		} else {
			builder.setMessage("Are you sure you want to resume download?").setPositiveButton("Resume", dialogClickListener).setNegativeButton("Play", dialogClickListener).show();
		}
	}

	private void stopUpdates() {
		downloadManager.removeListener(adapter);
	}

	private void refreshGrid() {
		// Shadows the clips field; this list only feeds the adapter, while reloadVideos fills the
		// field.
		List<Clip> clips = downloadManager.getClipsByCategory(ContentType.SONGS);
		adapter = new DownloadTileAdapter(clips, getActivity(), playAllButton, ContentType.SONGS);
		gridView.setAdapter(adapter);
		if(adapter.getCount() > 0){
			playAllButton.setVisibility(View.GONE);
		}else {
			playAllButton.setVisibility(View.GONE);
			// An empty grid also drops lists from earlier reloads, reaching the field through
			// this.clips.
			videoPaths.clear();
			this.clips.clear();
		}
		adapter.setTileViewProvider(this);

		// The adapter receives download updates from here until stopUpdates runs.
		DownloadManager.getInstance().setObserver(adapter);
	}

	int columnCount = 0;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int col = getResources().getInteger(R.integer.grid_columns);
		gridView.setNumColumns(col);
	}

	/**
	 * Adapter positions are turned into child indexes by subtracting the first visible position.
	 */
	private View getChildAtPosition(final int position) {

		final int firstChild = gridView.getFirstVisiblePosition();
		final int wantedChild = position - firstChild;

		// Say, first visible position is 8, you want position 10, wantedChild
		// will now be 2
		// So that means your view is child #2 in the ViewGroup:
		if (wantedChild < 0 || wantedChild >= gridView.getChildCount()) {
			// First visible 8 and position 20 with 6 children gives 12, past the last child, so
			// the tile is off screen.
			return null;
		} else {
			DebugLog.logWarningTag(logTag, "wantedChild:" + wantedChild + " index:" + position);
			View view = gridView.getChildAt(wantedChild);
			return view;
		}
	}

	@Override
	public View getTileView(int position) {
		return getChildAtPosition(position);
	}
	
	private void selectPosition(int position) {
    	
    	// 1-based grid cell of the tap; with 4 columns, position 9 gives row 9 / 4 + 1 = 3 and
    	// column 9 % 4 + 1 = 2.
    	int row = position / columnCount + 1;
    	int col = position % columnCount + 1;

    	ObbenoPrime.getInstance().setScreenSize(row, col);
    }
}
