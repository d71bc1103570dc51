/*
 * Shows a category's clips either as one paged grid or, when the category holds more than one
 * container, as a stack of horizontal rows with one row per container. Taps go through the
 * download manager: a downloaded clip opens locally in the video activity, and other clips are
 * played through the billing manager. Playlist tiles and a row's "more" button start other
 * activities for result. When the grid scroll stops on its last item, loadMore sends paging
 * parameters to the container loader. The reply arrives as a ClipListEvent through EventBus, is
 * matched by channelId, is appended to the container and advances page.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.CollectionGridActivity;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.PlaylistActivity;
import com.obbeno.primeapp.activities.VideoActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.widget.PullToRefreshView;
import com.obbeno.primeapp.widget.horizontalViewLibrary.widget.HListView;
import com.obbeno.primeapp.xmlmodels.Category;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.Container;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EpisodicTabFragment2 extends SherlockFragment implements ClipTileAdapter3.TileClickListener, PagerListener, View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshView.OnFooterRefreshListener,
		com.obbeno.primeapp.widget.horizontalViewLibrary.widget.AdapterView.OnItemClickListener {

	private static final String TAG = EpisodicTabFragment2.class.getSimpleName();
	private GridView gridView;
	private ClipTileAdapter3 tileAdapter;
	private Container container;
	private Category category;
	private Clip currentClip;
	private Container currentContainer;
	private LayoutInflater inflater;
	private PullToRefreshView refreshView;
	/**
	 * Grid column count read from resources in initViews; trackPosition divides by it to turn a
	 * flat position into a row and column.
	 */
	private int columnCount;
	private LoadingDialog loadingDialog;
	/**
	 * Created in onCreate and given requestParams before each load; its results come back as
	 * ClipListEvent posts, not as return values.
	 */
	private ContainerLoader clipLoader;
	/**
	 * Sent as "id" in every page request and compared with each incoming event's id; it comes from
	 * the category id or from the id of a Clip argument.
	 */
	private String channelId;
	private String contentType;
	private String genre;
	private String lang;
	/**
	 * One map reused for every request; loadMore overwrites all six keys each time.
	 */
	private Map<String, String> requestParams;
	/**
	 * page starts at 1 and grows by one per page that arrives; loadMore turns the pair into a
	 * start offset and a limit.
	 */
	private int pageSize;
	private int page;
	String defaultItemKey = "obbeno_item_3";
	private DownloadManager downloadManager = DownloadManager.getInstance();
	private String pageId;
	/**
	 * Comes from the "isEpisodic" argument; it decides pager listener registration, the grid
	 * adapter's mode and which analytics call runs after a page loads.
	 */
	private boolean episodic = false;
	/**
	 * Starting position from the "scroll_pos" argument, reported through trackPosition after each
	 * loaded page.
	 */
	private int scrollPosition = 0;

	private int lastRowId = 0;
	/**
	 * Stays null unless row mode is built, so onResume and onDestroy only walk it when rows exist.
	 */
	private ArrayList<ClipTileAdapter3> episodicAdapters = null;

	private Handler handler = new Handler();
	/**
	 * Gates loadMore; cleared when the loader reports "no more data" or when a page comes back
	 * shorter than pageSize.
	 */
	private boolean hasMoreData = true;
	/**
	 * Stored in onAttach; row adapters and the startActivityForResult calls use it.
	 */
	private Activity activity;
	/**
	 * Only assigned in buildEpisodicRows, so setContentVisible depends on rows having been built.
	 */
	private LinearLayout episodicContainer;

	/**
	 * Defaults every request field: empty filters, an empty parameter map, pages of 20 starting at
	 * page 1.
	 */
	public EpisodicTabFragment2() {
		channelId = "";
		contentType = "";
		genre = "";
		lang = "";
		requestParams = new HashMap<String, String>();
		pageSize = 20;
		page = 1;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	public EpisodicTabFragment2(Container container) {
		this();
		this.container = container;
	}

	/**
	 * Uses the category's first container as the grid's container, so the category must hold at
	 * least one container; channelId becomes the category id.
	 */
	public EpisodicTabFragment2(String pageId, Category category) {
		this(category.getContainer().get(0));
		this.category = category;
		this.pageId = pageId;

		channelId = category.getId();
	}

	/**
	 * Saved-state keys mirror onSaveInstanceState. A Clip argument replaces channelId and
	 * contentType with the clip's id and variation, and any other serializable is ignored. Without
	 * arguments contentType is empty, so loadMore later calls loadContainer.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRetainInstance(true);
		if (savedInstanceState != null) {
			category = (Category) savedInstanceState.getSerializable("category");
			container = (Container) savedInstanceState.getSerializable("container");
			channelId = savedInstanceState.getString("channelid");
			currentClip = (Clip) savedInstanceState.getSerializable("paidclip");
			currentContainer = (Container) savedInstanceState.getSerializable("paidcontainer");
			genre = savedInstanceState.getString("genre");
			lang = savedInstanceState.getString("lang");
			contentType = savedInstanceState.getString("type");

		}
		// Registers for onEvent delivery; onDestroy undoes this, and so does the pager
		// registration below.
		EventBus.getDefault().register(this);
		clipLoader = new ContainerLoader();
		Bundle bundle = getArguments();
		if (bundle != null) {
			scrollPosition = bundle.getInt("scroll_pos", 0);
			Serializable serializable = bundle.getSerializable("clip");
			episodic = bundle.getBoolean("isEpisodic", false);
			if (serializable != null) {
				if (serializable instanceof Clip) {
					Clip clip = (Clip) serializable;
					channelId = clip.getId();
					contentType = clip.getVariation();
					page = 1;
				}
			}
		} else {
			contentType = "";
			page = 1;
		}
		if (episodic) {
			PagerController.getInstance().addListener(this);
		}
		if (tileAdapter != null) {
			downloadManager.addListener(tileAdapter);
		}

	}

	/**
	 * Keeps the inflater because onViewCreated passes it to buildEpisodicRows.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.collections_grid, container, false);
		return view;
	}

	/**
	 * Switches to row mode only for a category with more than one container;
	 * setContentVisible(true) then hides the pull-to-refresh grid.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);

		if (category != null) {
			if (category.getContainer().size() > 1) {
				episodicAdapters = new ArrayList<ClipTileAdapter3>();
				buildEpisodicRows(inflater, view);
				setContentVisible(true);
			}
		}
	}

	/**
	 * Pager callback that rebinds the grid adapter through refreshView.
	 */
	@Override
	public void startIdleCountDown() {
		refreshView();
	}

	/**
	 * A negative position finishes the host activity; the catch covers a detached fragment whose
	 * getActivity returns null.
	 */
	@Override
	public void onPageSelected2(int position) {
		if (position < 0) {
			try {
				getActivity().finish();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void resetConfiguration() {

	}

	/**
	 * Refreshes every row adapter and the grid adapter so tiles show current download state, then
	 * restores the item clicks that onPause removed.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (episodicAdapters != null) {
			for (int i = 0; i < episodicAdapters.size(); i++) {
				episodicAdapters.get(i).notifyDataSetChanged();
			}
		}

		getAdapter().notifyDataSetChanged();
		hideProgress();
		enableItemClicks();

		String containerId = "";

		if (container.getId() != null) {
			containerId = container.getId();
		}

		if ("movies".equals(containerId)) {
		} else if ("songs".equals(containerId)) {
		}
	}

	/**
	 * Removes the grid click listener, so grid taps between pause and resume do nothing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		disableItemClicks();
	}

	private void initViews(View view) {
		refreshView = (PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view);
		refreshView.setupRefresh();
		refreshView.setOnFooterRefreshListener(this);
		gridView = (GridView) view.findViewById(R.id.tile_grid);
		// Keep the parent from intercepting touches while the grid is being pressed
		gridView.setOnTouchListener(new View.OnTouchListener() {

			// Returning true consumes the event, so the grid reacts only through the forwarded
			// onTouchEvent call; the parent may intercept again only after ACTION_UP.
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						view.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					case MotionEvent.ACTION_UP:
						view.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					default:
						break;
				}
				view.onTouchEvent(event);
				return true;
			}
		});

		columnCount = getResources().getInteger(R.integer.grid_columns);
		gridView.setNumColumns(getResources().getInteger(R.integer.grid_columns));

		// Reuses an adapter that already exists, so a retained instance keeps its adapter when its
		// view is recreated.
		if (tileAdapter == null) {
			tileAdapter = new ClipTileAdapter3(container, getActivity(), episodic);
		}

		tileAdapter.setOfflineMode(false);

		gridView.setAdapter(tileAdapter);

		// Lets the adapter find the on-screen tile for an adapter position, or null when that tile
		// is scrolled away.
		tileAdapter.setViewProvider(new ClipTileAdapter3.ViewProvider() {
			@Override
			public View getViewAt(int position) {
				return getVisibleChild(position);
			}
		});

		tileAdapter.setClickListener(new ClipTileAdapter3.TileClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						// Reached the last item: load the next page
						if (view.getLastVisiblePosition() == view.getCount() - 1) {
							// Paging stops here once hasMoreData is false, even though the grid
							// stays at its end.
							Log.e(TAG, "hasMoreData : " + hasMoreData);
							if (hasMoreData) {
								try {
									// When offline, no request is sent; a Home or Playlist host
									// shows its own offline notice, and other hosts show nothing.
									if (ObbenoPrime.getInstance().isNetworkUnavailable()) {
										if (getActivity() instanceof HomeActivity) {
											((HomeActivity) getActivity()).showOfflineMessage();
										} else if (getActivity() instanceof PlaylistActivity) {
											((PlaylistActivity) getActivity()).showInternetOffDialog();
										}
									} else {
										loadMore();
									}
								} catch (Exception e) {
									DebugLog.logWarningTag(TAG, "excn in episodic fragment - " + e);
									e.printStackTrace();
								}
							}
						}
						break;
					default:
						break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void enableItemClicks() {
		gridView.setOnItemClickListener(this);
	}

	private void disableItemClicks() {
		gridView.setOnItemClickListener(null);
	}

	/**
	 * Re-reads grid_columns because the resource can differ with the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		gridView.setNumColumns(getResources().getInteger(R.integer.grid_columns));
	}

	private void showProgress() {
		getActivity().setProgressBarIndeterminateVisibility(true);
	}

	private void hideProgress() {
		getActivity().setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Converts an adapter position to a child index. For example, with first visible position 12,
	 * index 15 gives child 3. Positions off screen give null.
	 */
	private View getVisibleChild(int index) {
		int wantedChild = index - gridView.getFirstVisiblePosition();
		View child = null;
		if (wantedChild >= 0 && wantedChild < gridView.getChildCount()) {
			DebugLog.logWarningTag(TAG, "wantedChild:" + wantedChild + " index:" + index);
			child = (View) gridView.getChildAt(wantedChild);
		}
		return child;
	}

	/**
	 * Same as getVisibleChild but adds back header views. For example, first visible 4 with one
	 * header gives index 5 minus 3, which is child 2.
	 */
	private View getRowChild(HListView hlistview, int index) {
		int wantedChild = index - (hlistview.getFirstVisiblePosition() - hlistview.getHeaderViewsCount());
		View child = null;
		if (wantedChild >= 0 && wantedChild < hlistview.getChildCount()) {
			DebugLog.logWarningTag(TAG, "wantedChild:" + wantedChild + " index:" + index);
			child = hlistview.getChildAt(wantedChild);
		}
		return child;
	}

	/**
	 * Grid tap; the adapter stores the clip in the view's clip_tag tag. For a downloaded clip the
	 * local path is the stored row's des field, or empty when no row matches or the query fails.
	 * tapPosition is the lower-cased category title, else the "pageid" argument. An expired user
	 * with a paid clip goes to billing or a subscribe prompt; everyone else plays the file in
	 * VideoActivity. Clips not downloaded need a network and go to playClip.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Clip clip = (Clip) view.getTag(R.id.clip_tag);
		String clipTitle = clip.getTitle();
		DebugLog.logInfo("Rowan Episodic: clicked is " + position + " " + clip.getPaid());
		Container recommendations = (Container) view.getTag(R.id.clip_recommendations);

		trackPosition(position);

		if (downloadManager.getStatus(clip) == DownloadState.SUCCESSFUL) {
			User user = ObbenoPrime.getInstance().getCurrentUser();
			String path = "";
			try {
				List<Clip> list = DatabaseHelperHolder.getInstance().getHelper().getClipDao().queryForEq("clip_id", clip.getId());
				if (list != null && list.size() > 0) {
					path = list.get(0).getDes();
				} else {
					path = "";
				}
			} catch (SQLException e) {
			}
			DebugLog.logWarningTag(TAG, "opening local file:" + path);
			String tapPosition = "";
			if (category != null) {
				tapPosition = category.getTitle().toLowerCase();
			} else {
				Bundle bundle = getArguments();
				if (bundle != null) {
					tapPosition = bundle.getString("pageid", "");
				}
			}
			if (user.isExpired()
					&& clip.getPaid().equalsIgnoreCase("true")) {
				if (ObbenoPrime.getInstance().isBillingSupported()) {
					BillingManager.getInstance().playDownloadedClip(activity, clip, path, tapPosition);
				} else if (activity instanceof HomeActivity) {
					((HomeActivity) activity).showSubscribeScreen();
				} else if (activity instanceof PlaylistActivity) {
					((PlaylistActivity) activity).showSubscriptionExpiredDialog();
				}
			} else {
				Intent intent = new Intent(getActivity(), VideoActivity.class);
				intent.putExtra("clip_title", clipTitle);
				intent.putExtra("video_url", path);
				intent.putExtra("lock_landscape", true);
				intent.putExtra("pageid", tapPosition);
				intent.putExtra("clip", clip);
				startActivity(intent);
			}
		} else {
			boolean isOfflineMode = ObbenoPrime.getInstance().isNetworkUnavailable();

			if (isOfflineMode) {
				if (getActivity() instanceof HomeActivity) {
					((HomeActivity) getActivity()).showOfflineMessage();
				} else if (getActivity() instanceof PlaylistActivity) {
					((PlaylistActivity) getActivity()).showInternetOffDialog();
				}
			} else {
				playClip(clip, recommendations);
			}
		}
	}

	/**
	 * Stores the clip and its recommendations in currentClip and currentContainer, which
	 * launchPlayer and onActivityResult read and onSaveInstanceState saves. Paid and free clips
	 * both launch the player; a null clip only leaves the progress indicator shown.
	 */
	private void playClip(Clip clip, Container recommendations) {
		showProgress();
		if (clip != null) {
			this.currentClip = clip;
			this.currentContainer = recommendations;
			if (clip.getPaid().equalsIgnoreCase("true")) {
				DebugLog.logInfo("Rowan c=if check ");
				this.currentClip = clip;
				this.currentContainer = recommendations;
				launchPlayer();
			} else {
				launchPlayer();
			}
		}
	}

	/**
	 * Hands the stored clip, its recommendations, the episodic flag and a page tag to the billing
	 * manager; a result code of 0 rebinds the grid.
	 */
	private void launchPlayer() {
		String tapPosition = "";
		if (category != null) {
			tapPosition = category.getTitle().toLowerCase();
		} else {
			Bundle bundle = getArguments();
			if (bundle != null) {
				tapPosition = bundle.getString("pageid", "");
			}
		}

		BillingManager.getInstance().playClip(getActivity(), currentClip, episodic, currentContainer, tapPosition, new ResultListener() {
			@Override
			public void onResult(int requestCode, String msg) {
				if (requestCode == 0) {
					refreshView();
				}
			}
		});
	}

	/**
	 * Looks the grid up again in the current view and uses the stored columnCount; any exception,
	 * such as having no view, is only logged.
	 */
	private void refreshView() {
		try {
			gridView = (GridView) getView().findViewById(R.id.tile_grid);
			gridView.setNumColumns(columnCount);
			if (tileAdapter == null) {
				tileAdapter = new ClipTileAdapter3(container, getActivity(), episodic);
			}

			tileAdapter.setOfflineMode(false);
			gridView.setAdapter(tileAdapter);
			tileAdapter.setViewProvider(new ClipTileAdapter3.ViewProvider() {
				@Override
				public View getViewAt(int position) {
					return getVisibleChild(position);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.logDebugTag(TAG, "refreshView " + e.getMessage());
		}
	}

	/**
	 * Keys must match those read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putSerializable("category", category);
		savedInstanceState.putSerializable("container", container);
		savedInstanceState.putString("channelid", channelId);
		savedInstanceState.putSerializable("paidclip", currentClip);
		savedInstanceState.putSerializable("paidcontainer", currentContainer);
		savedInstanceState.putString("genre", genre);
		savedInstanceState.putString("lang", lang);
		savedInstanceState.putString("type", contentType);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * On RESULT_OK it parses the purchase JSON for productId, shows a message, and opens
	 * VideoNewActivity with the clip and recommendations stored by playClip. Unparseable purchase
	 * data only shows a failure message. Other result codes just log.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logEpisode("Rowan Inside onActivityResult : Request Code : " + requestCode + " : resultCode : " + resultCode);
		data.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Logs only whether the signature and purchase data are present, not their contents.
		logEpisode("Rowan Data Signature : " + (dataSignature != null ? "present" : "missing"));
		logEpisode("Rowan purchase Data : " + (purchaseData != null ? "present" : "missing"));
		if (resultCode == Activity.RESULT_OK) {
			try {
				JSONObject jo = new JSONObject(purchaseData);
				String sku = jo.getString("productId");
				showToast("You have bought the " + sku + ". Excellent choice, adventurer!");
				FragmentActivity activity = getActivity();
				Intent intent = new Intent(activity, VideoNewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("clip", currentClip);
				bundle.putSerializable("recommendations", currentContainer);
				intent.putExtras(bundle);

				startActivity(intent);
			} catch (JSONException e) {
				showToast("Failed to parse purchase data.");
				e.printStackTrace();
			}
		}

	}

	/**
	 * Undoes each registration made in onCreate and detaches the grid adapter and every row
	 * adapter from the download manager.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		if (episodic) {
			PagerController.getInstance().removeListener(this);
		}
		downloadManager.removeListener(tileAdapter);
		if (episodicAdapters != null) {
			for (ClipTileAdapter3 adapter : episodicAdapters) {
				downloadManager.removeListener(adapter);
			}
		}
	}

	/**
	 * Passes the message, prefixed with the fragment name, and this fragment's handler to the
	 * utility's registerHandler.
	 */
	private void showToast(String msg) {
		ObbenoUtils.registerHandler("EpisodicTabFragment - " + msg, handler);
	}

	private void logEpisode(String msg) {
		DebugLog.logInfo(TAG + " Rowan episode " + msg);
	}
	
	/**
	 * Footer pulls start nothing here; paging runs from the grid's scroll listener.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		
	}

	/**
	 * The start offset is page times pageSize, sent as text; for example page 2 gives start "40"
	 * and limit "20". A non-empty contentType uses loadByType, otherwise loadContainer.
	 */
	private void loadMore() {
		showLoadingDialog();
		showProgress();
		requestParams.put("id", channelId);
		requestParams.put("start", (page * pageSize) + "");
		requestParams.put("limit", pageSize + "");
		requestParams.put("genre", genre);
		requestParams.put("lang", lang);
		requestParams.put("type", contentType);

		clipLoader.setParams(requestParams);
		if (!"".equals(contentType)) {
			clipLoader.loadByType();
			return;
		}
		clipLoader.loadContainer();
	}

	/**
	 * Dismisses any dialog still showing before making a new one, so one loading dialog is up at a
	 * time; cancelling it ends the footer refresh.
	 */
	private void showLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = LoadingDialog.create(getActivity());
		loadingDialog.setOnCancelListener(null);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				refreshView.onFooterRefreshComplete();
			}
		});
	}

	/**
	 * EventBus delivery of a loader result. Events with no id, or an id for another channel, are
	 * ignored. A non-empty message is shown, and the exact text "no more data" stops paging.
	 * Otherwise the clips are appended and page advances, and a short page also stops paging; for
	 * example 12 clips against a pageSize of 20.
	 */
	public void onEvent(ClipListEvent clipListEvent) {
		if (clipListEvent.getId() != null) {
			if (channelId != null && channelId.equals(clipListEvent.getId())) {
				dismissLoadingDialog();
				String message = clipListEvent.getMessage();
				if (!TextUtils.isEmpty(message)) {
					showToast(message);
					if (message.equals("no more data")) {
						hasMoreData = false;
					}
				} else {
					List<Clip> clips = clipListEvent.getClips();
					container.getClip().addAll(clips);
					tileAdapter.notifyDataSetChanged();
					page++;
					if (clips != null) {
						if (clips.size() < pageSize) {
							hasMoreData = false;
						}
					}

					try {
						String param = null;
						Map<String, String> map = new HashMap<String, String>();

						DebugLog.logWarningTag("tess", "from expisodic#2 " + genre + lang);
						// genre and lang are added to the analytics map only when both are
						// non-null.
						if (genre != null && lang != null) {
							map.put("genre", genre);
							map.put("lang", lang);
						}

						trackPosition(scrollPosition);

						// Episodic lists report as a list page; otherwise the category title picks
						// the movies or songs constant, and any other title reports a null page
						// name.
						if (episodic) {
							AnalyticsTracker.getInstance().reportPageView(TrackingConstants.LIST_PAGE, null, TrackingConstants.SCROLL, ObbenoUtils.urlEncode(container.getId()), null, -1, ObbenoPrime.getInstance().getScreenSize()[0], ObbenoPrime.getInstance().getScreenSize()[1], map);
						} else {
							if ("Movies".equalsIgnoreCase(category.getTitle())) {
								param = TrackingConstants.MOVIES;
							} else if ("Songs".equalsIgnoreCase(category.getTitle())) {
								param = TrackingConstants.SONGS;
							}
							AnalyticsTracker.getInstance().reportPageView(param, null, TrackingConstants.SCROLL, ObbenoUtils.urlEncode(container.getId()), null, -1, ObbenoPrime.getInstance().getScreenSize()[0], ObbenoPrime.getInstance().getScreenSize()[1], map);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	public ClipTileAdapter3 getAdapter() {
		return tileAdapter;
	}

	public void scrollToTop() {
		if (gridView != null) {
			gridView.smoothScrollToPosition(0, 0);
		}
	}

	/**
	 * Row mode and grid mode are exclusive: one view is shown and the other is gone.
	 */
	public void setContentVisible(boolean visible) {
		if (visible) {
			episodicContainer.setVisibility(View.VISIBLE);
			refreshView.setVisibility(View.GONE);
		} else {
			episodicContainer.setVisibility(View.GONE);
			refreshView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Takes effect on the next loadMore and in the analytics map after each page.
	 */
	public void setGenre(String expisodicgenre) {
		genre = expisodicgenre;
	}

	public void setLang(String expisodiclang) {
		lang = expisodiclang;
	}

	public void setPage(int page) {
		this.page = page;
	}

	/**
	 * Turns a flat position into one-based row and column; for example with 3 columns, position 7
	 * gives row 3, column 2, which go to setScreenSize.
	 */
	private void trackPosition(int scrolledPos) {
		int row = ((scrolledPos / columnCount) + 1);
		int column = ((scrolledPos % columnCount) + 1);
		ObbenoPrime.getInstance().setScreenSize(row, column);
	}

	public void setHasMoreData(boolean hasMoreData) {
		this.hasMoreData = hasMoreData;
	}

	/**
	 * Builds one row per container, each with its own adapter in offline mode, its own horizontal
	 * list and a "more" view tagged with that container so onClick can open it. Row taps go to the
	 * horizontal onItemClick, and each adapter is kept in episodicAdapters for refresh on resume
	 * and cleanup on destroy.
	 */
	private void buildEpisodicRows(LayoutInflater inflater, View view) {
		final List<Container> containers = category.getContainer();

		episodicContainer = (LinearLayout) view.findViewById(R.id.episodic_container);

		for (int i = 0; i < containers.size(); i++) {
			final Container container = containers.get(i);
			final ClipTileAdapter3 adapter = new ClipTileAdapter3(container, activity);
			adapter.setOfflineMode(true);

			final View verticalItem = inflater.inflate(R.layout.episodic_tile_horizontal_list, episodicContainer, false);
			// Row views get ids offset by 10 from their index
			verticalItem.setId(i + 10);

			final LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) verticalItem.getLayoutParams();
			final HListView rowList = (HListView) verticalItem.findViewById(R.id.episodic_horizontal_tile_list);
			final LinearLayout moreContainerView = (LinearLayout) verticalItem.findViewById(R.id.episodic_more);

			moreContainerView.setTag(R.id.clip_recommendations, container);

			final ImageView moreImage = (ImageView) verticalItem.findViewById(R.id.more_image);
			moreImage.setColorFilter(getActivity().getResources().getColor(R.color.obbeno_base_color_dark));

			rowList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			rowList.setOnItemClickListener(EpisodicTabFragment2.this);
			moreContainerView.setOnClickListener(EpisodicTabFragment2.this);

			adapter.setViewProvider(new ClipTileAdapter3.ViewProvider() {
				@Override
				public View getViewAt(int position) {
					return getRowChild(rowList, position);
				}
			});
			((TextView) verticalItem.findViewById(R.id.episodic_tile_title)).setText(container.getTitle());
			episodicContainer.addView(verticalItem);
			// Ends as the last row's id; for example three containers leave 12.
			lastRowId = verticalItem.getId();
			// The fragment's onClick serves both this tile listener and the "more" views, and acts
			// only on views whose id is episodic_more.
			adapter.setClickListener(this);
			adapter.notifyDataSetChanged();

			episodicAdapters.add(adapter);

		}
	}

	/**
	 * Row tap; the progress indicator is shown first for every tile type. The offline branch casts
	 * the host to HomeActivity. For "clip" tiles the row index is found from the list's parent row
	 * view; for example the third row's first tile records 3 and 1, and an unfound row records 0.
	 * A downloaded clip opens the .3gp file in the download directory under the downloads page
	 * tag; other clips go to playClip.
	 */
	@Override
	public void onItemClick(com.obbeno.primeapp.widget.horizontalViewLibrary.widget.AdapterView<?> parent, View view, int position, long id) {
		int rowLocation = -1;
		showProgress();

		Clip clip = (Clip) view.getTag(R.id.clip_tag);
		final String clipTitle = clip.getTitle();
		boolean isOfflineMode = ObbenoPrime.getInstance().isNetworkUnavailable();


		if (isOfflineMode) {
			((HomeActivity) getActivity()).showOfflineMessage();
		} else if ("clip".equals(clip.getType())) {

			if (episodicContainer != null && parent.getParent() != null) {
				rowLocation = episodicContainer.indexOfChild((View) parent.getParent());
			}

			ObbenoPrime.getInstance().setScreenSize(rowLocation + 1, position + 1);


			Container recommendations = (Container) view.getTag(R.id.clip_recommendations);

			if (downloadManager.getStatus(clip) == DownloadState.SUCCESSFUL) {
				final Intent intent = new Intent(getActivity(), VideoActivity.class);
				String path = downloadManager.getClipStore().getDownloadDir() + clip.getId() + ".3gp";
				DebugLog.logWarningTag(TAG, "opening local file:" + path);
				intent.putExtra("video_url", path);
				intent.putExtra("lock_landscape", true);
				intent.putExtra("pageid", TrackingConstants.PAGE_DOWNLOADS);
				intent.putExtra("clip_title", clipTitle);
				intent.putExtra("clip", clip);
				startActivity(intent);
			} else {
				playClip(clip, recommendations);
			}

		} else if ("playlist".equals(clip.getType())) {
			if (episodicContainer != null && parent.getParent() != null) {
				rowLocation = episodicContainer.indexOfChild((View) parent.getParent());
			}

			ObbenoPrime.getInstance().setScreenSize(rowLocation + 1, position + 1);


			Intent intent = new Intent(activity, PlaylistActivity.class);
			intent.putExtra("clip", clip);
			intent.putExtra("isEpisodic", true);
			String tapPosition = category != null ? category.getTitle().toLowerCase() : null;
			intent.putExtra("pageid", tapPosition != null ? tapPosition.replace(" ", "") : "");
			activity.startActivityForResult(intent, 1);
		}
	}

	/**
	 * Only the "more" view is handled: it opens CollectionGridActivity for result with that row's
	 * container and the category; this branch needs category to be non-null.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.episodic_more:
				ObbenoPrime.getInstance().isBillingSupported();
				boolean isOfflineMode = ObbenoPrime.getInstance().isNetworkUnavailable();
				if (isOfflineMode) {
					((HomeActivity) getActivity()).showOfflineMessage();
				} else {
					Container container = (Container) view.getTag(R.id.clip_recommendations);
					Intent intent = new Intent(activity, CollectionGridActivity.class);
					intent.putExtra("container", container);
					intent.putExtra("category", category);
					intent.putExtra("isEpisodic", true);
					String tapPosition = category.getTitle().toLowerCase();
					intent.putExtra("pageid", tapPosition != null ? tapPosition.replace(" ", "") : "");
					activity.startActivityForResult(intent, 1);
				}
				break;
		}
	}
}
