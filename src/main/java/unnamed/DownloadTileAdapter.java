/*
 * Shows download tiles for a list of clips and keeps each visible tile in step with the download
 * manager. getView builds or reuses a tile through DownloadTileHolder and picks its look from the
 * manager's status and progress for that clip. The progress, pause and status callbacks find the
 * live tile through the TileViewProvider and redraw it directly, or call notifyDataSetChanged so
 * getView redraws it. The helpers updateProgress, updateDownloadState, showPausedState and
 * showFailedState each set the holder's widgets for one state. setTileViewProvider must be called
 * first, or those callbacks never find a row.
 */
package unnamed;

import com.squareup.picasso.Picasso;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.xmlmodels.Clip;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class DownloadTileAdapter extends BaseAdapter implements DownloadListener, ContainerCallback, View.OnClickListener {
	private static final String TAG = DownloadTileAdapter.class.getSimpleName();
	private List<Clip> clips;
	private Button actionButton;
	/**
	 * Shared manager instance; the constructor registers this adapter with it as a listener, and
	 * getView reads status, progress and length from it.
	 */
	private DownloadManager downloadManager = DownloadManager.getInstance();
	private TileViewProvider tileViewProvider;
	Resources r;
	private Context context;
	private String categoryId;
	/**
	 * One value for the whole adapter, not one per clip; onPaused, onDeleted and onStatusChanged
	 * reset it to 0.
	 */
	long lastProgress = 0;
	/**
	 * Sampling state for estimateRemainingText, kept between calls and shared by every tile: the
	 * time and byte count of the last accepted sample.
	 */
	private long lastSampleTime = 0;
	private long lastSampleBytes = 0;
	private long sampleElapsed;
	/**
	 * Set by onDecrypting; it starts the first sample interval while lastSampleTime is still 0.
	 */
	private long lastAddTime;
	/**
	 * Last estimate; it is returned unchanged whenever no new sample is taken.
	 */
	private String remainingText = "";
	Handler handler = new Handler();

	
	/**
	 * Every instance registers itself with the manager here. Resources come from the application
	 * instance, not from the passed context.
	 */
	private DownloadTileAdapter(Context context) {
		super();
		downloadManager.addListener(this);
		r = (ObbenoPrime.getInstance()).getResources();
		this.context = context;
	}

	/**
	 * actionButton is hidden when a download succeeds; categoryId decides which clips onPaused and
	 * onDecrypting react to.
	 */
	public DownloadTileAdapter(List<Clip> clips, Context context, Button actionButton, String categoryId) {
		this(context);
		this.clips = clips;
		this.actionButton = actionButton;
		this.categoryId = categoryId;
	}

	public void setTileViewProvider(TileViewProvider tileViewProvider) {
		this.tileViewProvider = tileViewProvider;
	}

	
	/**
	 * Linear search by clip id. It returns the provider's view for the first matching position,
	 * and null when no clip matches or no provider is set.
	 */
	private View findTileView(ClipDownloader clipDownloader) {
		for (int i = 0; i < clips.size(); i++) {
			if (clipDownloader.getClipId().equals(clips.get(i).getId())) {
				if (tileViewProvider != null) {
					return tileViewProvider.getTileView(i);
				}
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		return clips.size();
	}

	@Override
	public Object getItem(int position) {
		return clips.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		DownloadTileHolder mHolder = null;
		if (convertView == null) {
			mHolder = new DownloadTileHolder();
			// Inflated through the app's layout inflater with attachToRoot false, then cached in a
			// holder set as the view's tag so reused views skip the lookups.
			convertView = (ObbenoPrime.getInstance()).getLayoutInflater(null)
					.inflate(R.layout.download_tile_view, arg2, false);
			mHolder.thumbnail = (ImageView) convertView.findViewById(R.id.tile_image);
			mHolder.rating = (TextView) convertView.findViewById(R.id.rating);
			mHolder.downloadButton = (ImageView) convertView.findViewById(R.id.tile_download_button);
			mHolder.newBadge = (ImageView) convertView.findViewById(R.id.tile_badge_new);
			mHolder.lockBadge = (ImageView) convertView.findViewById(R.id.tile_badge_lock);
			mHolder.progressLayout = (RelativeLayout) convertView.findViewById(R.id.progressBarLayout);
			mHolder.downloadText = (TextView) convertView.findViewById(R.id.tile_download_text);
			mHolder.titleText = (TextView) convertView.findViewById(R.id.tile_thumb_title);
			mHolder.translucentBg = convertView.findViewById(R.id.translucent_bg);
			mHolder.downloadingText = (TextView) convertView.findViewById(R.id.downloading_txt);
			mHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.tile_progress_bar);
			mHolder.durationText = (TextView) convertView.findViewById(R.id.tile_duration);
			mHolder.fileSizeText = (TextView) convertView.findViewById(R.id.tile_fileSize);
			mHolder.remainingTimeText = (TextView) convertView.findViewById(R.id.tile_sizeInMB);
			convertView.setTag(mHolder);
		} else {
			mHolder = (DownloadTileHolder) convertView.getTag();
		}

		Clip clip = clips.get(position);
		// If building the URL throws, Picasso is never called and a reused view keeps its previous
		// thumbnail.
		try {
			String url = ObbenoPrime.getInstance().buildThumbnailUrl(clip.getId(), clip.getTver(), 1, clip.getType(),
					clip.getTcid());
			Picasso.with(context).load(url).into(mHolder.thumbnail);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The lock badge shows only when the current user is expired and the clip's paid flag is
		// "true" in any letter case; any exception leaves the badge as it was.
		try {
			if (ObbenoPrime.getInstance().getCurrentUser().isExpired()) {
				if (clip.getPaid().equalsIgnoreCase("true")) {
					mHolder.lockBadge.setVisibility(View.VISIBLE);
				} else {
					mHolder.lockBadge.setVisibility(View.GONE);
				}
			} else {
				mHolder.lockBadge.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
		mHolder.titleText.setText(decodeTitle(clip.getTitle()));
		// The clip and the whole list are stored under separate tag keys, so code holding the view
		// can read them.
		convertView.setTag(R.id.clip_tag, clip);
		convertView.setTag(R.id.clip_recommendations, clips);
		long progress = downloadManager.getDownloadProgress(clip);
		long totalbytes;
		// Integer.MIN_VALUE is the manager's "no progress" value, and both numbers become 0. A
		// known progress with a length of 0 is also zeroed, so updateProgress draws an empty bar
		// instead of dividing by zero.
		if (progress == Integer.MIN_VALUE) {
			totalbytes = 0;
			progress = 0;
		} else {
			totalbytes = downloadManager.getContentLength(clip);
			if(totalbytes == 0){
				progress = 0;
			}
		}		
		DownloadState status = downloadManager.getStatus(clip);
		// A clip counts as unwatched when its id is a key in this preferences file; the New badge
		// is first hidden because the view may be reused, and only a finished download can show it
		// again.
		SharedPreferences sharedpreferences = context.getSharedPreferences("unwatched_videos_count",Context.MODE_PRIVATE);
		boolean unwatched = sharedpreferences.contains(clip.getId());
		mHolder.newBadge.setVisibility(View.GONE);
		if (status != null) {
			
			switch (status) {
			
				case SUCCESSFUL:  
					DebugLog.logInfo("Sam , Download Status is Downloaded , to show no icon");
					
					mHolder.downloadButton.setBackgroundResource(R.drawable.icon_downloads);
					mHolder.progressLayout.setVisibility(View.GONE);
					if (unwatched) {
						mHolder.newBadge.setVisibility(View.VISIBLE);
					}
					mHolder.remainingTimeText.setVisibility(View.GONE);
					mHolder.translucentBg.setVisibility(View.GONE);
					mHolder.downloadButton.setVisibility(View.GONE);
					mHolder.downloadText.setVisibility(View.GONE);
					try {
						String duration = ObbenoUtils.formatDuration(clip);
						if(clip!=null){
						if (duration != null) {
							mHolder.durationText.setVisibility(View.VISIBLE);
							mHolder.durationText.setText(duration);
							mHolder.fileSizeText.setVisibility(View.VISIBLE);
										
                            DebugLog.logInfo("downloaded progress: "+ progress + "  content-len: " +ObbenoPrime.getInstance().formatMegabytes(clip.getContentLength()) +" quality: " +clip.getQuality());
                            // A stored content length above 1 byte is shown in MB; otherwise an
                            // estimate from getClipSize is used, with quality 1 treated as HD.
                            if(clip.getContentLength()>1){
                                DebugLog.logInfo("downloaded "+progress+ "  " +ObbenoPrime.getInstance().formatMegabytes(clip.getContentLength()));
                               mHolder.fileSizeText.setText(ObbenoPrime.getInstance().formatMegabytes(clip.getContentLength()) +"MB");
                             
                            }
                            else{
                                boolean isHD=false;
                                try {
                                    if(clip.getQuality()==1)
                                            isHD=true;

                                    DebugLog.logInfo("downloaded "+progress+ "  " +ObbenoPrime.getInstance().formatMegabytes(clip.getContentLength())+" HD: "+isHD +" -- getfilesize: " + ObbenoUtils.getClipSize(isHD,clip));

                                    mHolder.fileSizeText.setText( ObbenoUtils.getClipSize(isHD,clip));
                                }catch (Exception e){

                                }
                            }
                            
						} else {
							mHolder.durationText.setVisibility(View.GONE);
							mHolder.durationText.setText("");
						}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case DOWNLOADING:
					DebugLog.logInfo("Sam , Download Status is Downloading , to show downloading icon");
					updateDownloadState(mHolder, false, progress, totalbytes);
					break;

				case QUEUED:
					DebugLog.logInfo("Sam , Download Status is Queued , to show paused icon");
					updateDownloadState(mHolder, true, progress, totalbytes);
					break;

				// Any other status, including ERROR and HALTED, is drawn as failed.
				default:
					showFailedState(mHolder);
					break;
			}
		} else {
			// no download status known for this clip
			if (ObbenoPrime.getInstance().checkNetwork()) {
				DebugLog.logInfo("Sam , Download Status is outside else , to show downloading icon");
				
				mHolder.downloadButton.setBackgroundResource(0);
				mHolder.progressLayout.setVisibility(View.GONE);
				mHolder.remainingTimeText.setVisibility(View.GONE);
				mHolder.translucentBg.setVisibility(View.VISIBLE);
				mHolder.downloadButton.setVisibility(View.VISIBLE);
				mHolder.downloadText.setVisibility(View.GONE);
				mHolder.durationText.setVisibility(View.GONE);
				mHolder.durationText.setText("");
				mHolder.fileSizeText.setVisibility(View.GONE);
				mHolder.fileSizeText.setText("");
			} else {
				updateProgress(mHolder, progress, totalbytes);
			    showPausedState(mHolder);
			}

		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
	}

	/** A clip was queued: redraw. */
	@Override
	public void onLoadFinished() {
		notifyDataSetChanged();
	}
	/**
	 * List.remove(Object) matches by equals, whereas containsClip matches by id.
	 */
	public void removeClip(Clip clip){
		this.clips.remove(clip);
		notifyDataSetChanged();
	}
	
	/**
	 * The bar and texts are written first in every case. Without a network the tile is drawn as
	 * paused even while downloading, and isQueued true also gives the paused look.
	 */
	private void updateDownloadState(DownloadTileHolder mHolder, boolean isQueued, long dwnProgress, long totalProgress) {
		
		updateProgress(mHolder, dwnProgress, totalProgress);
		if (ObbenoPrime.getInstance().checkNetwork()) {
			if (isQueued) {
				showPausedState(mHolder);
			} else {
				
				mHolder.progressLayout.setVisibility(View.VISIBLE);
				mHolder.downloadingText.setVisibility(View.VISIBLE);
				mHolder.downloadingText.setText("Downloading");
				mHolder.downloadingText.setTextColor(context.getResources().getColor(R.color.obbeno_color));
				mHolder.downloadText.setVisibility(View.VISIBLE);
				mHolder.downloadText.setTextColor(context.getResources().getColor(R.color.obbeno_color));
				mHolder.remainingTimeText.setVisibility(View.VISIBLE);
				mHolder.remainingTimeText.setTextColor(context.getResources().getColor(R.color.white));
				mHolder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar));
				mHolder.translucentBg.setVisibility(View.VISIBLE);
				mHolder.downloadButton.setVisibility(View.GONE);
				mHolder.durationText.setVisibility(View.GONE);
				mHolder.durationText.setText("");
				mHolder.fileSizeText.setText("");
				mHolder.fileSizeText.setVisibility(View.GONE);
				
			}
		} else {
			showPausedState(mHolder);
		}

	}

	/**
	 * Rate = bytes gained since the last sample / ms elapsed, using integer division. Example:
	 * 6,000,000 bytes in 3000 ms gives 2000 bytes/ms; 120,000,000 bytes left then take 60,000 ms,
	 * shown as "1 mins 0 sec remaining". Speeds under 1 byte/ms give 0 and keep the previous text.
	 */
	private String estimateRemainingText(final long progress, final long totalDownloadBytes) {
		
		
		final long timeNow = System.currentTimeMillis();
		// Before any sample, elapsed time counts from lastAddTime; if onDecrypting has not run
		// yet, that is 0, so the first rate works out near 0.
		if (lastSampleTime == 0)
			sampleElapsed = (timeNow - lastAddTime); // from last clip add / restart
		else
			sampleElapsed = (timeNow - lastSampleTime);

		final int minSampleDurationMsec = 2000; // wait at least this long for sampling
		// download speed in bytes per millisecond
		long bytesPerMsec = 0;
		if (sampleElapsed > minSampleDurationMsec) {
			bytesPerMsec = (progress - lastSampleBytes) / sampleElapsed;
			lastSampleTime = timeNow;
			lastSampleBytes = progress;
		}

		// With no fresh positive rate, remainingText keeps its previous value.
		if (bytesPerMsec > 0) {
			long remMsec = (totalDownloadBytes - progress) / bytesPerMsec;
			long msInMinute = 60 * 1000;
			long msInHour = 60 * msInMinute;
			long hours = remMsec / msInHour;
			long restMsec = remMsec % msInHour;
			long minutes = restMsec / msInMinute;
			long seconds = (restMsec % msInMinute) / 1000;
			// remMsec is split into hours, minutes and seconds; only the two largest nonzero units
			// are shown.
			if (hours >= 1) {
				remainingText = hours + " hrs " + minutes + " mins remaining";
			} else if (minutes >=1) {
				remainingText = minutes + " mins " + seconds + " sec remaining";
			} else
				remainingText = seconds + " sec remaining";
		}

		// lastSampleBytes and lastSampleTime advance together, only when a sample is taken.
		return remainingText;

	}

	/**
	 * The failure text is set even when offline, but the paused look that follows hides that text
	 * view. The bar keeps its current progress and only changes its drawable.
	 */
	private void showFailedState(DownloadTileHolder mHolder) {
		mHolder.remainingTimeText.setText("Download Failed");
		if (ObbenoPrime.getInstance().checkNetwork()) {
			mHolder.downloadButton.setBackgroundResource(0);
			mHolder.downloadButton.setVisibility(View.GONE);
			mHolder.progressLayout.setVisibility(View.VISIBLE);
			mHolder.translucentBg.setVisibility(View.VISIBLE);
			mHolder.downloadingText.setVisibility(View.INVISIBLE);
			mHolder.downloadText.setVisibility(View.GONE);
			mHolder.remainingTimeText.setVisibility(View.VISIBLE);
			int progress = mHolder.progressBar.getProgress();
			mHolder.progressBar.setProgress(progress);
			mHolder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_failed));
			mHolder.remainingTimeText.setTextColor(context.getResources().getColor(R.color.failed_color_red));
			mHolder.durationText.setVisibility(View.GONE);
			mHolder.durationText.setText("");
			mHolder.fileSizeText.setVisibility(View.GONE);
			mHolder.fileSizeText.setText("");
		} else
			showPausedState(mHolder);
	}

	@Override
	public void onProgress(final long dwnProgress, final long totalProgress, ClipDownloader clipDownloader) {

		DebugLog.logWarningTag(TAG, "id:" + clipDownloader.getClip().getId() + " max:" + totalProgress + " progress:"
				+ dwnProgress);
		// A tile is redrawn only if the provider returns a view whose tag holds a holder.
		final View row = findTileView(clipDownloader);

		if (row != null) {

			DownloadTileHolder mHolder = (DownloadTileHolder) row.getTag();
			if (mHolder != null) {

				// Clips with an entry in the timestamps map are skipped. onPaused adds that
				// entry, and onDecrypting, onDeleted and a SUCCESSFUL status remove it.
				if (ObbenoPrime.getInstance().getTimestamps().containsKey(clipDownloader.getClip().getId())) {
					
				} else {
					// only update the tile whose title matches the clip (the tile shows it decoded)
					if (!decodeTitle(clipDownloader.getClip().getTitle()).equals(mHolder.titleText.getText().toString())){
					} else {
						// A report above lastProgress is drawn as is, and lastProgress keeps its
						// value. Otherwise the bar shows lastProgress and lastProgress then takes
						// the new report. After a reset to 0, each positive report is drawn
						// directly.
						if (lastProgress < dwnProgress) {
							updateDownloadState(mHolder, false, dwnProgress, totalProgress);
						} else {
							updateDownloadState(mHolder, false, lastProgress, totalProgress);
							lastProgress = dwnProgress;
						}
					}
				}
			}
		}
	}

	/**
	 * URL-decodes as UTF-8, so "%20" and "+" become spaces. UTF-8 is always supported, so the
	 * catch branch returns the raw title.
	 */
	private String decodeTitle(String title) {
		try {
			return URLDecoder.decode(title, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return title;
		}
	}

	@Override
	public void onStarted(ClipDownloader clipDownloader) {
	}

	@Override
	public void onPaused(ClipDownloader clipDownloader) {
		long totalProgress = 0;
		lastProgress = 0;
		DebugLog.logWarningTag(TAG, "onPaused:" + clipDownloader.getClip().getId());
		if(!containsClip(clipDownloader.getClip())){
			if((""+clipDownloader.getClip().getCategoryId()).equalsIgnoreCase(categoryId)){
				
			}
		}
		// The category is compared as text, so a null category becomes "null". The context must be
		// an Activity because it is cast to one to post the refresh to the UI thread.
		if((""+clipDownloader.getClip().getCategoryId()).equalsIgnoreCase(categoryId)){
			((Activity)context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
		final View row = findTileView(clipDownloader);
		if (row != null && row.getTag() != null && row.getTag() instanceof DownloadTileHolder) {

			// Recording the clip here makes onProgress ignore it until onDecrypting, onDeleted or
			// a SUCCESSFUL status removes the entry.
			ObbenoPrime.getInstance().getTimestamps().put(clipDownloader.getClip().getId(), clipDownloader.getClip().getDownloadProgress());
			final DownloadTileHolder mHolder = (DownloadTileHolder) row.getTag();
			// Same sentinel and zero-length rules as in getView, and then the tile is drawn
			// paused.
			long downloadProgress = downloadManager.getDownloadProgress(clipDownloader.getClip());
			if (downloadProgress == Integer.MIN_VALUE) {
				downloadProgress = 0;
			} else {
				totalProgress = downloadManager.getContentLength(clipDownloader.getClip());
				if(totalProgress == 0){
					downloadProgress = 0;
				}
			}
			
			updateDownloadState(mHolder, true, downloadProgress, totalProgress);
		}
	}

	@Override
	public void onDecrypting(ClipDownloader clipDownloader) {
		// This clears the pause mark and restarts the speed sampling window. The clip is appended
		// only if it belongs to this category and its id is not already listed.
		ObbenoPrime.getInstance().getTimestamps().remove(clipDownloader.getClip().getId());
		lastAddTime = System.currentTimeMillis();
		if(!containsClip(clipDownloader.getClip())){
			if((""+clipDownloader.getClip().getCategoryId()).equalsIgnoreCase(categoryId)){
				clips.add(clipDownloader.getClip());
			}
		}
		if((""+clipDownloader.getClip().getCategoryId()).equalsIgnoreCase(categoryId)){
			notifyDataSetChanged();
		}
	}

	/**
	 * Matches by id, so a different Clip object with the same id still counts as present.
	 */
	private boolean containsClip(Clip clip){
		for(Clip clipc:clips){
			if(clip.getId().equals(clipc.getId())){
				return true;
			}
		}
		return false;
		
	}
	/**
	 * Resets the shared progress and pause mark, removes the clip by equals and refreshes whether
	 * or not anything was removed.
	 */
	@Override
	public void onDeleted(ClipDownloader clipDownloader) {
		lastProgress = 0;
		ObbenoPrime.getInstance().getTimestamps().remove(clipDownloader.getClip().getId());
		try {
			clips.remove(clipDownloader.getClip());
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}
	/**
	 * A tile is only redrawn and refreshed when its row is found. SUCCESSFUL also hides the
	 * constructor's action button. Statuses other than SUCCESSFUL, ERROR and HALTED change nothing
	 * directly.
	 */
	@Override
	public void onStatusChanged(DownloadState status, ClipDownloader clipDownloader) {
		lastProgress = 0;
		if (status == DownloadState.SUCCESSFUL)
			ObbenoPrime.getInstance().getTimestamps().remove(clipDownloader.getClip().getId());

		DebugLog.logWarningTag(TAG, "onFinished:" + clipDownloader.getClip().getId());
		final View row = findTileView(clipDownloader);
		if (row != null && row.getTag() != null && row.getTag() instanceof DownloadTileHolder) {
			DownloadTileHolder mHolder = (DownloadTileHolder) row.getTag();

			switch (status) {

			case SUCCESSFUL:
				mHolder.progressLayout.setVisibility(View.GONE);
				mHolder.remainingTimeText.setVisibility(View.GONE);
				mHolder.translucentBg.setVisibility(View.GONE);
				mHolder.downloadButton.setVisibility(View.GONE);
				mHolder.downloadText.setVisibility(View.GONE);
				actionButton.setVisibility(View.GONE);
				try {
					// Duration and size are shown only for clips with a positive duration.
					if (clipDownloader.getClip() != null && clipDownloader.getClip().getDuration() > 0) {
						mHolder.durationText.setVisibility(View.VISIBLE);
						mHolder.durationText.setText(ObbenoUtils.formatDuration(clipDownloader.getClip()));
						mHolder.fileSizeText.setVisibility(View.VISIBLE);
					} else {
						mHolder.durationText.setVisibility(View.GONE);
						mHolder.durationText.setText("");
						mHolder.fileSizeText.setText("");
						mHolder.fileSizeText.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case ERROR:
			case HALTED:
				showFailedState(mHolder);
				break;

			}
			notifyDataSetChanged();
		}
	}


	/**
	 * The paused look uses the queued colours and drawable. The remaining time text is made
	 * INVISIBLE, not GONE, so it keeps its space in the layout.
	 */
	private void showPausedState(DownloadTileHolder mHolder) {

		
		mHolder.progressLayout.setVisibility(View.VISIBLE);
		mHolder.downloadingText.setVisibility(View.VISIBLE);
		mHolder.downloadingText.setText("Paused");
		mHolder.downloadingText.setTextColor(context.getResources().getColor(R.color.queued_color));
		mHolder.downloadText.setVisibility(View.VISIBLE);
		mHolder.downloadText.setTextColor(context.getResources().getColor(R.color.queued_color));
		mHolder.remainingTimeText.setVisibility(View.INVISIBLE);
		mHolder.remainingTimeText.setTextColor(context.getResources().getColor(R.color.queued_color));
		mHolder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.queued_progress_bar));
		mHolder.translucentBg.setVisibility(View.VISIBLE);
		mHolder.downloadButton.setVisibility(View.GONE);
		mHolder.durationText.setVisibility(View.GONE);
		mHolder.durationText.setText("");
		mHolder.fileSizeText.setText("");
		mHolder.fileSizeText.setVisibility(View.GONE);
	
	}

	/**
	 * A length of 0 clears the bar and both texts. Otherwise the percent uses integer math, e.g.
	 * 25,000,000 of 100,000,000 gives 25%. A negative percent shows "100%" only when progress
	 * equals the length, and an empty text otherwise. Exceptions inside the block are dropped,
	 * leaving what was already set.
	 */
	private void updateProgress(DownloadTileHolder mHolder, long dwnProgress, long totalProgress) {
		if (totalProgress == 0) {
			mHolder.progressBar.setMax(0);
			mHolder.progressBar.setProgress(0);
			mHolder.downloadText.setText("");
			mHolder.remainingTimeText.setText("");
		} else {
			mHolder.progressBar.setMax((int) totalProgress);
			try {
				
				if (totalProgress == 0) {
					mHolder.progressBar.setProgress(0);
					mHolder.downloadText.setText("");
					mHolder.remainingTimeText.setText("");
				} else {
					mHolder.progressBar.setProgress((int) dwnProgress);
					int progress = (int) (dwnProgress * 100 / totalProgress);
					DebugLog.logWarningTag("progression", "max=" + totalProgress + " progress=" + dwnProgress
							+ " %progress=" + progress);
					if (dwnProgress < 1 && totalProgress < 1) {
						mHolder.downloadText.setText("");
						mHolder.remainingTimeText.setText("");
					} else {
						if (progress > -1)
							mHolder.downloadText.setText(progress + "%");
						else
							mHolder.downloadText.setText((totalProgress == dwnProgress) ? "100%" : "");
						mHolder.remainingTimeText.setText(estimateRemainingText(dwnProgress, totalProgress));
					}
				}

			} catch (Exception e) {

			}

		}

	}

	/**
	 * Maps an adapter position to its current on-screen view. findTileView uses it, and the
	 * callbacks read the DownloadTileHolder from that view's tag.
	 */
	public interface TileViewProvider {
		public View getTileView(int position);
	}

	/**
	 * One per inflated tile, stored as its tag, so widget lookups happen only when a view is
	 * inflated.
	 */
	class DownloadTileHolder {
		ImageView thumbnail, downloadButton, newBadge, lockBadge;
		TextView durationText, titleText, rating, downloadText, remainingTimeText, fileSizeText,downloadingText;
		ProgressBar progressBar;
		RelativeLayout progressLayout;
		View translucentBg;
	}

}
