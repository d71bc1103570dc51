/*
 * Binds a list of Clip items to tile views and handles taps on each tile's favorite, download and
 * info buttons. Every constructor chains to the no-arg one, which registers the adapter with the
 * DownloadManager singleton. Download callbacks then find a tile by clip id through the
 * ViewProvider and update its download button. getView fills a ViewHolder stored as the row's tag,
 * and onClick reads back the clip it set as view tags. The ObbenoPrime timestamps map is shared
 * among the download callbacks to decide whether onProgress starts the progress animation.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.MyFavoritesActivity;
import com.obbeno.primeapp.activities.SignUpActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.Container;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Adapter to take in an array of {@code Clip} elements, and return the view object.
 */
public class ClipTileAdapter3 extends BaseAdapter implements DownloadListener, View.OnClickListener {

	private static final String logTag = ClipTileAdapter3.class.getSimpleName();
	private DownloadManager downloadManager = DownloadManager.getInstance();
	private HashMap<String, Long> progressCache = new HashMap<String, Long>();
	private Context context;
	private List<Clip> clips;
	private Container container;
	private boolean progressVisible;
	private ViewProvider viewProvider;
	private TileClickListener clickListener;
	private Resources resources;
	private boolean offlineMode = false;
	/**
	 * Rating text is picked from these four labels by the clip's numeric id modulo 4.
	 */
	private String[] ratingLabels = { "3.4k", " 1.2k", "6.1k", "1.7k" };
	private int ratingIndex;
	private boolean isEpisodic = false;
	private AnimationDrawable downloadAnimation;
	/**
	 * onClick writes these three fields, and the posted download-result runnable reads them when
	 * it runs. It therefore sees the values from the latest click, not necessarily from the click
	 * that started it.
	 */
	Clip selectedClip = null;
	String pageId = "unknown";
	String containerId = "unknown";
	/**
	 * Created on the thread that builds the adapter; download results from BillingManager are
	 * posted to it before they touch views.
	 */
	Handler handler = new Handler();

	/**
	 * Maps a clip index to its on-screen tile. While it is unset, findTileView returns null and
	 * download callbacks change no views.
	 */
	public static interface ViewProvider {
		public View getViewAt(int index);
	}

	public static interface TileClickListener {
		public void onClick(View view);
	}

	/**
	 * Leaves clips null. getCount then returns 0 because the failing size() call is caught.
	 */
	public ClipTileAdapter3() {
		downloadManager.addListener(this);
		resources = ObbenoPrime.getInstance().getResources();
	}

	public ClipTileAdapter3(List<Clip> clips, Context context) {
		this();
		this.clips = clips;
		this.context = context;
		isEpisodic = false;
	}

	public ClipTileAdapter3(Container container, Context context, boolean isEpisodic) {
		this();
		this.container = container;
		// The adapter holds whatever list getClip() returns; replaceClips and onDeleted work on
		// that same list object.
		this.clips = container.getClip();
		this.context = context;
		this.isEpisodic = isEpisodic;
	}

	/**
	 * Same as the three-argument form, except isEpisodic stays false.
	 */
	public ClipTileAdapter3(Container container, Context context) {
		this();
		this.container = container;
		this.clips = container.getClip();
		this.context = context;
	}

	public void setOfflineMode(boolean offlineMode) {
		this.offlineMode = offlineMode;
	}

	public void setViewProvider(ViewProvider viewProvider) {
		this.viewProvider = viewProvider;
	}

	/**
	 * Any failure reading the list, such as a null clips, yields 0 rows.
	 */
	@Override
	public int getCount() {
		int len = 0;
		try {
			len = clips.size();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return len;
	}

	@Override
	public Object getItem(int position) {
		int index = getClipIndex(position);
		return clips.get(index);
	}

	/**
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Cached child views of one tile, stored as the tile view's tag. The download callbacks read
	 * it back from the view returned by findTileView.
	 */
	class ViewHolder {
		ImageView tileImage;
		TextView ratingText;
		ImageView lockBadge;
		TextView titleText;
		ImageView freeBadge;
		TextView ratingLabel;
		ImageView downloadButton;
		ImageView infoButton;
		ImageView favoriteButton;
		ProgressBar progressBar;

		private ViewHolder() {
		}
	}

	@Override
	public View getView(int realposition, View convertView, ViewGroup parent) {
		ratingIndex = randomIndex(0, ratingLabels.length);
		final int position = getClipIndex(realposition);

		View v = convertView;
		ViewHolder holder = null;

		// / this is a new View, inflate XML structure, populate UI fields
		if (v == null) {
			holder = new ViewHolder();
			LayoutInflater vi = ObbenoPrime.getInstance().getLayoutInflater(null);
			v = vi.inflate(R.layout.tile_view, parent, false);
			
			// ratingLabel and ratingText both refer to the same R.id.rating view.
			holder.ratingLabel = (TextView) v.findViewById(R.id.rating);

			holder.tileImage = (ImageView) v.findViewById(R.id.tile_image);
			holder.freeBadge = (ImageView) v.findViewById(R.id.tile_free_highlight);
			holder.lockBadge = (ImageView) v.findViewById(R.id.tile_badge_lock);
			holder.ratingText = (TextView) v.findViewById(R.id.rating);
			holder.downloadButton = (ImageView) v.findViewById(R.id.tile_download_button);
			holder.titleText = (TextView) v.findViewById(R.id.tile_thumb_title);
			holder.infoButton = (ImageView) v.findViewById(R.id.tile_info);

			holder.favoriteButton = (ImageView) v.findViewById(R.id.tile_favorites);
			holder.progressBar = (ProgressBar) v.findViewById(R.id.tile_progress_bar);
			
			v.setTag(holder);

		} else {
			// use holder pattern
			holder = (ViewHolder) v.getTag();
		}

		final Clip clip = clips.get(position);

		try {
			// Types other than "clip" and "playlist" keep whatever button visibility the reused
			// view had before.
			if ("clip".equals(clip.getType())) {
				holder.downloadButton.setVisibility(View.VISIBLE);
				holder.infoButton.setVisibility(View.VISIBLE);
				holder.favoriteButton.setVisibility(View.VISIBLE);
			} else if ("playlist".equals(clip.getType())) {
				holder.downloadButton.setVisibility(View.GONE);
				holder.infoButton.setVisibility(View.GONE);
				holder.favoriteButton.setVisibility(View.GONE);
			}

			// On the favorites screen the favorite button is hidden for every clip type.
			if (context instanceof MyFavoritesActivity) {
				holder.favoriteButton.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// Any failure while setting visibility invalidates the whole data set and returns the
			// row's view unbound.
			notifyDataSetInvalidated();
			return v;
		}

		int rating = 0;
		try {
			try {
				// For example, id "10" gives 10 % 4 = 2, which is "6.1k". A non-numeric id leaves
				// rating at 0, which is "3.4k". A negative id gives a negative remainder, which
				// throws at the array lookup and lands in the outer catch.
				rating = (int) (Long.parseLong(clip.getId()) % ratingLabels.length);
			} catch (Exception e) {
			}
			holder.ratingLabel.setText(ratingLabels[rating]);

			String url = "";
			try {
				// If this throws a NullPointerException, url stays empty and Picasso is still
				// asked to load it.
				url = ObbenoPrime.getInstance().buildThumbnailUrl(clip.getId(), clip.getTver(), 5, clip.getType(), clip.getTcid());
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			long start = System.currentTimeMillis();
			try {
				Picasso.with(context).load(url).into(holder.tileImage);
			} catch (Exception e) {
				e.printStackTrace();
			}


			// set/reset free badge visibility
			if (!TextUtils.isEmpty(clip.getPremium()) && Boolean.parseBoolean(clip.getPremium())) {
				holder.freeBadge.setVisibility(View.VISIBLE);
			} else {
				holder.freeBadge.setVisibility(View.GONE);
			}

			// The lock shows only for an expired user viewing a clip whose paid flag is "true",
			// ignoring case. Any exception, such as a null user or paid value, leaves the
			// visibility the reused view had.
			try {
				if (ObbenoPrime.getInstance().getCurrentUser().isExpired()) {
					if (clip.getPaid().equalsIgnoreCase("true")) {
						holder.lockBadge.setVisibility(View.VISIBLE);
					} else {
						holder.lockBadge.setVisibility(View.GONE);
					}
				} else {
					holder.lockBadge.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
			}

			try {
				// Titles are stored URL-encoded. For example, "A+B%21" displays as "A B!".
				holder.titleText.setText(URLDecoder.decode(clip.getTitle(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				holder.titleText.setText(clip.getTitle());
			}

			// set up download button listener
			v.setTag(R.id.clip_tag, clip);
			v.setTag(R.id.clip_recommendations, container);
					
			holder.downloadButton.setTag(clip);
			holder.downloadButton.setOnClickListener(this);

			// set up info button listener
			holder.infoButton.setTag(clip);
			holder.infoButton.setOnClickListener(this);

			// set up favourite button
			holder.favoriteButton.setBackgroundResource(R.drawable.fav_off);
			// The fav_off drawable id doubles as a tag key holding the favorite state. It is reset
			// to false on every bind and set to true below when the image cache already has the
			// clip. onClick saves a clip only while this tag is false.
			holder.favoriteButton.setTag(R.drawable.fav_off, false);
			holder.favoriteButton.setTag(R.id.clip_tag, clip);
			holder.favoriteButton.setOnClickListener(this);

			if (((ObbenoPrime) context.getApplicationContext()).getImageCache().isClipPresent(clip.getId())) {
				holder.favoriteButton.setBackgroundResource(R.drawable.fav_on);
				holder.favoriteButton.setTag(R.drawable.fav_off, true);
			}

			long downloadProgress = downloadManager.getDownloadProgress(clip);
			if(downloadProgress == Integer.MIN_VALUE)
				holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_download_selector);
			else
				holder.downloadButton.setBackgroundResource(R.drawable.download_progress);
			// The final icon comes from the download state: done, failed or halted, downloading,
			// or queued. Unknown or null states get the plain cloud icon.
			final DownloadState state = downloadManager.getStatus(clip);
			if(state!=null){
				switch (state) {
				case SUCCESSFUL:
					holder.downloadButton.setBackgroundResource(R.drawable.icon_downloads);
					break;
				case ERROR:
				case HALTED:
					holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_download_failed);
					break;
				case DOWNLOADING:
					holder.downloadButton.setBackgroundResource(R.drawable.download_progress);
					break;
				case QUEUED:
					holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_queue_big);
					break;
				default:
					holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_download_selector);
					break;
				}
			}else{ // Normal
				holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_download_selector);
			}

			// The bar's maximum is the clip duration and its progress is the watched time cast to
			// int.
			if (progressVisible) {
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressBar.setMax(clip.getDuration());
				holder.progressBar.setProgress((int) (clip.getDurationWatched()));
			} else {
				holder.progressBar.setVisibility(View.GONE);
			}

			return v;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception was logged above. The data set is invalidated and the
		// row keeps its partly bound view.
		notifyDataSetInvalidated();
		return v;
	}

	public TileClickListener getClickListener() {
		return clickListener;
	}

	public void setClickListener(TileClickListener clickListener) {
		this.clickListener = clickListener;
	}

	/**
	 * getItem and getView both map positions through this. It returns the position unchanged, so
	 * overriding it remaps every row.
	 */
	public int getClipIndex(int inIndex) {
		return inIndex;
	}

	/**
	 * Linear search by clip id. It returns the provider's view for the first matching index, or
	 * null when nothing matches or no provider is set. An entry that throws a NullPointerException
	 * is skipped.
	 */
	private View findTileView(ClipDownloader mClipDownloader) {
		for (int i = 0; i < clips.size(); i++) {
			try {
				if (mClipDownloader.getClipId().equals(clips.get(i).getId())) {
					if (viewProvider != null) {
						View tableLayout = viewProvider.getViewAt(i);
						return tableLayout;
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The go-offline button casts context to Activity and finishes it, so context must be an
	 * Activity. The later button only refreshes download state.
	 */
	public void showInternetOffDialog() {

		InternetBackDialog.Builder builder = new InternetBackDialog.Builder(context);
		builder.setMessage(R.string.internet_off)
		.setYesButton(R.string.internet_off_go_offline, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				goOffline();
				((Activity) context).finish();
			}
		}).setLaterButton(R.string.internet_off_not_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				downloadManager.updateDownloadState();
			}
		});
		InternetBackDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Switches the home page selector to offline mode and selects its last page, which is
	 * getPageCount() - 1.
	 */
	private void goOffline() {
		HomeActivity.pageSelector.setClickale(false);
		HomeActivity.pageSelector.setAppOfflineMode(true);
		HomeActivity.pageSelector.update();
		
				
		HomeActivity.pageSelector.setSelectedPage(HomeActivity.getPageCount()-1);
		if (ObbenoPrime.getInstance().isReady()) {
			ObbenoPrime.getInstance().setReady(true);
		}
		downloadManager.updateDownloadState();
	}

	/**
	 * The clip comes from R.id.clip_tag when set, as on the favorite button and the row view, and
	 * otherwise from the plain tag, as on the download and info buttons.
	 */
	@Override
	public void onClick(View v) {

		selectedClip = (Clip) v.getTag(R.id.clip_tag);
		if (selectedClip == null) {
			selectedClip = (Clip) v.getTag();
		}

		pageId = getCurrentPageId();

		if (v.getId() == R.id.tile_favorites) {
			try {
				AnalyticsTracker.getInstance().reportPageView(TrackingConstants.ADD_TO_WATCHLIST, pageId,
						TrackingConstants.DEFAULT_ALT, null, selectedClip.getId(), -1, 0, 0);
			} catch (Exception e) {
			}
			// Guests are sent to sign-up with the clip, container id and page id as extras,
			// instead of saving the favorite.
			if ("guest".equalsIgnoreCase(ObbenoPrime.getInstance().getCurrentUser().getUserType())) {

				Intent i = new Intent(context, SignUpActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("IS_PURCHASE_FLOW", false);
				i.putExtra("is_drm_flow", false);
				if(selectedClip!=null){
					i.putExtra("clipid", selectedClip.getId());
					i.putExtra("clip", selectedClip);
				}
				if (container != null) {
					i.putExtra("recommendations", container.getId());
				}
				if (pageId != null) {
					i.putExtra("pageid", pageId);
				}
				context.startActivity(i);
			} else {
				Boolean value = (Boolean) v.getTag(R.drawable.fav_off);

				// A missing tag, as on a view never bound by getView, counts as already saved and
				// only shows the already-in-favorites toast.
				if ((value != null) && (value == false)) {
					((ObbenoPrime) context.getApplicationContext()).getImageCache().saveClip(selectedClip);
					((ImageView) v).setBackgroundResource(R.drawable.fav_on);
					v.setTag(R.drawable.fav_off, true);
					Toast.makeText(context, context.getString(R.string.clip_added_to_favorite), Toast.LENGTH_SHORT)
					.show();
				} else {
					Toast.makeText(context, context.getString(R.string.video_already_in_favorite), Toast.LENGTH_SHORT)
					.show();
				}
			}

		} else {
			// containerId is normalized to lower case with spaces removed. For example, "Top
			// Picks" becomes "toppicks". A null container keeps the previous value, which starts
			// as "unknown". Any exception resets both pageId and containerId to "unknown".
			try {
				if (context.getClass() == HomeActivity.class) {
					if (container != null) {
						containerId = container.getId();
					}

					containerId = containerId != null ? containerId.toLowerCase() : "unknown";
					containerId = containerId != null ? containerId.replace(" ", "") : "unknown";

				} else if (context.getClass() == VideoNewActivity.class) {
					// Only on the video screen is the page id replaced by the fixed video page
					// constant.
					pageId = TrackingConstants.VIDEO_PAGE;

					if (container != null) {
						containerId = container.getId();
					}

					containerId = containerId != null ? containerId.toLowerCase() : "unknown";
					containerId = containerId != null ? containerId.replace(" ", "") : "unknown";
				}

				else {
					if (container != null) {
						containerId = container.getId();
					}

					containerId = containerId != null ? containerId.toLowerCase() : "unknown";
					containerId = containerId != null ? containerId.replace(" ", "") : "unknown";
				}
			}
			catch (Exception e) {
				pageId = "unknown";
				containerId = "unknown";
			}

			switch (v.getId()) {

			case R.id.tile_download_button:
				// The result may arrive on another thread, so all view and dialog work is posted
				// to handler.
				BillingManager.getInstance().playOrDownload(context, selectedClip, new ResultListener() {

					@Override
					public void onResult(int resultCode, String message) {

						handler.post(new Runnable() {

							@Override
							public void run() {

								// Result codes 3 and 0 are handled as success. Any other code
								// shows a failure toast.
								if (resultCode == 3 || resultCode == 0) {

									if (selectedClip != null) {
										DownloadState status = downloadManager.getStatus(selectedClip);

										if (context.getClass() == HomeActivity.class) {

											if (null != status && status == DownloadState.SUCCESSFUL) {
												((HomeActivity) context).selectLastPage();

											}
										}

										if (context.getClass() == MyFavoritesActivity.class) {

											if (null != status && status == DownloadState.SUCCESSFUL) {
												((MyFavoritesActivity) context).startSessionCounter();

											}
										}

										// A clip that is already downloading opens the pause
										// dialog. Otherwise a download starts, and the favorites
										// screen passes the watchlist alt value.
										if (status != null && status == DownloadState.DOWNLOADING) {
											showPauseDownloadDialog();
										} else {
											if (context instanceof MyFavoritesActivity) {
												
												downloadManager.startDownload(selectedClip, context, pageId, TrackingConstants.WATCHLIST_ALT, null, containerId,null, false, new ActionListener(){

													@Override
													public void onAction(
															int resultCode,
															String message) {
														// Page 5 is the page that getCurrentPageId maps to
														// SAVED_MOVIES.
														if(AppFlags.isCacheEnabled)
															PagerController.getInstance().selectPage(5);
													}
													
												});
											} else {
												downloadManager.startDownload(selectedClip, context, pageId, containerId, null, false,new ActionListener(){

													@Override
													public void onAction(
															int resultCode,
															String message) {
														if(AppFlags.isCacheEnabled)
															PagerController.getInstance().selectPage(5);
													}
													
												});
											}
											
											downloadManager.updateDownloadState();
										}
										
									}

									// On any success result, the click listener, if set, receives
									// the tapped view, and all rows are rebound.
									if (getClickListener() != null) {
										getClickListener().onClick(v);
									}

									notifyDataSetChanged();

								} else {

									if (context != null) {
										Toast.makeText(context, "suscribe failed", Toast.LENGTH_SHORT).show();
									}

								}
							}
						});
					}
				});

				break;

			case R.id.tile_info:

				// When the network is unavailable, the home screen uses its own dialog and every
				// other screen uses this adapter's dialog.
				if (ObbenoPrime.getInstance().isNetworkUnavailable()) {
					if (context.getClass() == HomeActivity.class)
						((HomeActivity) context).showInternetOffDialog();
					else
						showInternetOffDialog();
				} else {
					ObbenoUtils.pauseMusic();
					Intent startVideoActivity = new Intent(context, VideoNewActivity.class);

					Bundle extras = new Bundle();
					extras.putSerializable("clip", selectedClip);
					extras.putSerializable("recommendations", container);
					extras.putBoolean("isEpisodic", isEpisodic);
					extras.putString("pageid", pageId);
					extras.putBoolean("isInfo", true);

					startVideoActivity.putExtras(extras);
					context.startActivity(startVideoActivity);
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Maps the home page selector's index, 0 to 5, to a tracking page id. Other indexes, or any
	 * exception such as a null selector, give HOMEPAGE.
	 */
	public String getCurrentPageId() {
		String pgId = TrackingConstants.HOMEPAGE;
		try {
			switch (HomeActivity.pageSelector.getSelectedPage()) {
			case 0:
				pgId = TrackingConstants.HOMEPAGE;
				break;

			case 1:
				pgId = TrackingConstants.MOVIES;
				break;

			case 2:
				pgId = TrackingConstants.TV_SHOWS;
				break;

			case 3:
				pgId = TrackingConstants.SONGS;
				break;

			case 4:
				pgId = TrackingConstants.COLLECTIONS;
				break;

			case 5:
				pgId = TrackingConstants.SAVED_MOVIES;
				break;

			default:
				pgId = TrackingConstants.HOMEPAGE;
				break;
			}
		} catch (Exception e) {

		}

		return pgId;
	}

	/**
	 * "Yes" pauses every download, not only this clip, then sleeps 100 ms on the calling thread.
	 */
	private void showPauseDownloadDialog() {

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:

					try {
						downloadManager.pauseDownloads(); // pause all downloads
						Thread.sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
					}

					DebugLog.logWarningTag("Analytics#", "app killed!");
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();

					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Are you sure you want to pause download?")
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener);
		builder.show();

	}

	/**
	 * Starts the progress animation on the tile's download button, unless the clip has been marked
	 * paused in the timestamps map.
	 */
	@Override
	public void onProgress(long received, long completeSize, ClipDownloader mClipDownloader) {
		DebugLog.logWarningTag(logTag, "id:" + mClipDownloader.getClip().getId() + " max:" + completeSize + " progress:"
				+ received);
		View v = findTileView(mClipDownloader);
		if (v != null) {
			ViewHolder holder = (ViewHolder) v.getTag();
			if (holder != null) {
				// The animation starts only while the clip has no timestamps entry. onPaused
				// adds that entry, and onDecrypting, onDeleted and onStatusChanged remove it.
				if (!ObbenoPrime.getTimestamps().containsKey(mClipDownloader.getClip().getId())) {
					holder.downloadButton.setBackgroundResource(R.drawable.download_progress);
					downloadAnimation = (AnimationDrawable) holder.downloadButton.getBackground();
					downloadAnimation.start();
				} 
			}
		}

	}

	@Override
	public void onStarted(ClipDownloader mClipDownloader) {
	}

	/**
	 * Records the clip's download progress in the timestamps map, which stops onProgress from
	 * restarting the animation. The icon change is posted with runOnUiThread, so context must be
	 * an Activity.
	 */
	@Override
	public void onPaused(ClipDownloader mClipDownloader) {
		DebugLog.logWarningTag(logTag, "onPaused:" + mClipDownloader.getClip().getId());

		View v = findTileView(mClipDownloader);
		if (v != null && v.getTag() != null && v.getTag() instanceof ViewHolder) {
			ObbenoPrime.getTimestamps().put(mClipDownloader.getClip().getId(), mClipDownloader.getClip().getDownloadProgress());
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ViewHolder holder = (ViewHolder) v.getTag();
					holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_queue_big);
				}
			});
		}

	}

	/**
	 * Clears the paused mark so that later progress updates animate again.
	 */
	@Override
	public void onDecrypting(ClipDownloader mClipDownloader) {
		ObbenoPrime.getTimestamps().remove(mClipDownloader.getClip().getId());

	}

	/**
	 * Clears the paused mark and resets progress to 0 on the adapter's matching clip, found by
	 * equals. The tile's button then gets the plain cloud icon.
	 */
	@Override
	public void onDeleted(ClipDownloader mClipDownloader) {
		try {
			ObbenoPrime.getTimestamps().remove(mClipDownloader.getClip().getId());
		} catch (Exception e) {
		}
		try {

			if (clips.contains(mClipDownloader.getClip())) {
				clips.get(clips.indexOf(mClipDownloader.getClip())).setDownloadProgress(0);
			}
		} catch (NullPointerException e) {
			DebugLog.logWarningTagWithError(logTag, "OnDeleted NPE encountered", e);

		}

		View v = findTileView(mClipDownloader);
		if (v != null) {
			ViewHolder holder = (ViewHolder) v.getTag();
			if (holder != null) {
				holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_download_selector);
			}
		}
	}

	/**
	 * Only SUCCESSFUL and ERROR change the icon. Every other status leaves the button as it was,
	 * though the paused mark is still cleared.
	 */
	@Override
	public void onStatusChanged(final DownloadState status, final ClipDownloader mClipDownloader) {
		ObbenoPrime.getTimestamps().remove(mClipDownloader.getClip().getId());
		DebugLog.logWarningTag(logTag, "onFinished - status: " + status + " id: " + mClipDownloader.getClip().getId());
		View v = findTileView(mClipDownloader);
		if (v != null && v.getTag() != null && v.getTag() instanceof ViewHolder) {
			try {
				final ViewHolder holder = (ViewHolder) v.getTag();
				switch (status) {
				case SUCCESSFUL:
					holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_download_completed);
					break;
				case ERROR:
					holder.downloadButton.setBackgroundResource(R.drawable.icon_cloud_download_failed);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * min is ignored. nextInt() % range lies in (-range, range), and abs maps it to [0, range).
	 * For example, -7 % 4 = -3, which becomes 3.
	 */
	public static int randomIndex(int min, int range) {
		return Math.abs((new Random()).nextInt() % range);
	}

	/**
	 * Changes the held list in place and does not notify observers, so callers must call
	 * notifyDataSetChanged. Passing the adapter's own list leaves it empty, because clear runs
	 * first.
	 */
	public void replaceClips(List<Clip> clips) {
		this.clips.clear();
		this.clips.addAll(clips);
	}

	/**
	 * Takes effect only when rows are next bound; nothing is redrawn here.
	 */
	public void setProgressVisible(boolean progressVisible) {
		this.progressVisible = progressVisible;

	}

}
