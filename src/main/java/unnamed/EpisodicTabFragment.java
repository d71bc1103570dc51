/*
 * Shows a grid of clips for one channel or container and loads more clips when the user scrolls to
 * the bottom. A tap on a clip does one of three things: it plays a downloaded file, plays through
 * billing, or opens a playlist screen. In onCreate, the arguments and any saved state fix
 * channelId and contentType. loadMoreData then sends a request through ContainerLoader, and the
 * results arrive later through the EventBus onEvent handler. That handler appends clips to the
 * same container the adapter draws from. A tap sets paidClip and paidContainer, which
 * startPlayback and onActivityResult read later and which onSaveInstanceState saves.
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
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.CollectionGridActivity;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.PlaylistActivity;
import com.obbeno.primeapp.activities.VideoActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.widget.PullToRefreshView;
import com.obbeno.primeapp.xmlmodels.Category;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.Container;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers as the PagerController's secondary listener only when the episodic argument is set;
 * its pager callbacks either rebind the grid or close the host activity.
 */
public class EpisodicTabFragment extends SherlockFragment implements
		ClipTileAdapter3.TileClickListener, PagerListener, AdapterView.OnItemClickListener,
		PullToRefreshView.OnFooterRefreshListener {

	private static final String logTag = EpisodicTabFragment.class
			.getSimpleName();
	private GridView gridView;

	@Override
	public void onClick(View view) {

	}

	private ClipTileAdapter3 adapter;
	private PullToRefreshView pullToRefreshView;
	/**
	 * Read from resources in setupViews and used by refreshView and by the row and column math in
	 * updatePagePosition, which divides by it, so it must be set before any page loads.
	 */
	private int numColumns;
	/**
	 * The last clip tapped; billing plays it, and after a purchase it is passed to the video
	 * screen.
	 */
	private Clip paidClip;
	private Container paidContainer;

	private Container container;

	/**
	 * Replaced on every loadMoreData and dismissed when the matching clip event arrives.
	 */
	private LoadingDialog progressDialog;
	private ContainerLoader loader;

	String itemId = "obbeno_item_3";

	private DownloadManager downloadManager = DownloadManager.getInstance();

	/**
	 * Comes from the "isEpisodic" argument; it decides pager registration and the analytics page
	 * name, and it is passed to billing.
	 */
	private boolean episodic = false;

	/**
	 * Grid index from the "scroll_pos" argument, turned into a row and column after each page
	 * loads.
	 */
	private int scrollPos = 0;

	private int loadCounter = 0;
	private Handler handler = new Handler();

	/**
	 * Set to false once a page returns fewer than pageSize clips or the loader reports "no more
	 * data"; after that, scrolling to the bottom sends no more requests.
	 */
	private boolean hasMoreData = true;
	/**
	 * Counts pages loaded, but requests use the current clip count as their offset, not this
	 * number.
	 */
	private int pageNumber = 1;
	private int pageSize = 20;
	/**
	 * Only clip events whose id equals this value are handled.
	 */
	private String channelId = "";
	private String contentType = "";
	private String genre = "";
	private String language = "";

	/**
	 * Reused for every load; each key is overwritten before the loader gets the map.
	 */
	private Map<String, String> requestParams = new HashMap<String, String>();
	private Category category;
	private String title;

	public EpisodicTabFragment() {

	}

	/**
	 * The container's clip list is what the adapter draws and what new pages are appended to.
	 */
	public EpisodicTabFragment(Container container) {
		super();
		this.container = container;
	}

	/**
	 * The category must have at least one container; the first one becomes the shown container and
	 * its id the channel id.
	 */
	public EpisodicTabFragment(Category category) {
		this(category.getContainer().get(0));
		this.category = category;
		title = category.getTitle();
		channelId = category.getContainer().get(0).getId();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Keeps this instance, with its adapter and loaded clips, across configuration changes;
		// the saved Bundle covers recreation from scratch.
		setRetainInstance(true);

		// Reads back the keys written in onSaveInstanceState.
		if (savedInstanceState != null) {
			this.category = (Category) savedInstanceState
					.getSerializable("category");
			this.container = (Container) savedInstanceState
					.getSerializable("container");
			channelId = savedInstanceState.getString("channelid");
			this.paidClip = (Clip) savedInstanceState.getSerializable("paidclip");
			this.paidContainer = (Container) savedInstanceState.getSerializable("paidcontainer");
			this.genre = savedInstanceState.getString("genre");
			this.language = savedInstanceState.getString("lang");
			contentType = savedInstanceState.getString("type");
		}
		// Needed for onEvent to receive clip events; onDestroy unregisters it.
		EventBus.getDefault().register(this);
		loader = new ContainerLoader();
		final Bundle args = getArguments();

		// Arguments are read after the saved state, so they override the restored channelId and
		// contentType. A Clip argument supplies its id and variation; without one the type is
		// "container".
		if (args != null) {
			scrollPos = args.getInt("scroll_pos", 0);
			Serializable serializable = args.getSerializable("clip");
			episodic = args.getBoolean("isEpisodic", false);
			if (serializable != null && serializable instanceof Clip) {
				Clip parentClip = (Clip) serializable;
				channelId = parentClip.getId();
				contentType = parentClip.getVariation();
				pageNumber = 1;
			} else {
				contentType = "container";
				pageNumber = 1;
			}
		} else {
			contentType = "container";
			pageNumber = 1;
		}

		if (episodic) {
			PagerController.getInstance().setSecondaryListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater
				.inflate(R.layout.collections_grid, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupViews(view);
	}

	@Override
	public void startIdleCountDown() {
		// An idle signal from the pager only rebinds the grid.
		refreshView();
	}

	@Override
	public void onPageSelected2(int position) {

		// A negative position closes the host activity; the NullPointerException is caught for
		// when the fragment is no longer attached and getActivity returns null.
		if (position < 0) {
			try {
				getActivity().finish();
			} catch (NullPointerException np) {
				np.printStackTrace();
			}
		}

	}

	@Override
	public void resetConfiguration() {

	}

	@Override
	public void onResume() {
		super.onResume();

		// Clips may have been appended while the fragment was paused, so the adapter is refreshed
		// and clicks are enabled again.
		getAdapter().notifyDataSetChanged();

		hideProgress();
		enableItemClicks();

		// container must be non-null here; its id falls back to empty.
		String id = "";
		if (container.getId() != null) {
			id = container.getId();
		}

		if ("movies".equals(id)) {

		} else if ("songs".equals(id)) {

		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// Detaching the item listener ignores taps while the fragment is paused; onResume attaches
		// it again.
		disableItemClicks();
		
	}

	private void setupViews(View view) {

		LinearLayout episodeContainer = (LinearLayout) view
				.findViewById(R.id.episodic_container);

		episodeContainer.setVisibility(View.GONE);


		pullToRefreshView = (PullToRefreshView) view
				.findViewById(R.id.main_pull_refresh_view);
		pullToRefreshView.onFooterRefreshComplete();
		// The footer is hidden when the category has neither clips nor containers.
		if (category != null && category.getClip().isEmpty()
				&& category.getContainer().isEmpty()) {
			pullToRefreshView.hideFooter();
		}
		pullToRefreshView.setOnFooterRefreshListener(this);

		gridView = (GridView) view.findViewById(R.id.tile_grid);

		// On touch down, the parent is stopped from taking the gesture so the grid can scroll
		// inside it; on touch up, the parent is allowed again. The event always goes to the grid,
		// and true marks it handled.
		gridView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Disallow the parent to intercept touch events.
							v.getParent().requestDisallowInterceptTouchEvent(
									true);
							break;

						case MotionEvent.ACTION_UP:
							// Allow the parent to intercept touch events.
							v.getParent().requestDisallowInterceptTouchEvent(
									false);
							break;
						default:
							break;
						}

						// Let the grid handle the touch event.
						v.onTouchEvent(event);
						return true;
					}
				});

		// The column count comes from resources, so it can differ by configuration;
		// onConfigurationChanged reads it again.
		numColumns = getResources().getInteger(R.integer.grid_columns);
		gridView.setNumColumns(numColumns);
		// The adapter shares this container, so the clips that onEvent appends appear after
		// notifyDataSetChanged.
		adapter = new ClipTileAdapter3(container, getActivity());
		adapter.setOfflineMode(false);
		gridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// Lets the adapter find the on-screen tile for a position; the result is null when that
		// position is off screen.
		adapter.setViewProvider(new ClipTileAdapter3.ViewProvider() {

			@Override
			public View getViewAt(int position) {
				return getChildAtPosition(position);
			}
		});

		adapter.setClickListener(new ClipTileAdapter3.TileClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {

				switch (scrollState) {
				// A load starts only when scrolling stops with the last item visible, e.g. 20
				// items and last visible position 19.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if (absListView.getLastVisiblePosition() == absListView
							.getCount() - 1) {
						Log.e(logTag,"hasMoreData : "+hasMoreData);
						if (hasMoreData) {
							try{
							// When offline, the host activity's internet dialog is shown instead;
							// any exception in this path is logged and does not stop the app.
							if (ObbenoPrime.getInstance().isNetworkUnavailable()) {

								if (getActivity() instanceof HomeActivity) {

									((HomeActivity) getActivity())
											.showInternetOffDialog();
								} else if (getActivity() instanceof CollectionGridActivity) {

									((CollectionGridActivity) getActivity())
											.showInternetOffDialog();

								}
							} else {
								loadMoreData();
							}
							}catch(Exception e){
								DebugLog.logWarningTag(logTag, "excn in episodic fragment - "+ e);
								e.printStackTrace();
							}
						}
					}
					break;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

	}

	private void enableItemClicks() {
		gridView.setOnItemClickListener(this);
	}

	private void disableItemClicks() {
		gridView.setOnItemClickListener(null);
	}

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
	 * A position outside the visible range gives null, e.g. first visible 8 with 6 children,
	 * position 15 → wantedChild 7 ≥ 6 → null.
	 */
	private View getChildAtPosition(int index) {
		final int firstPosition = gridView.getFirstVisiblePosition();
		final int wantedChild = index - firstPosition;
		// Say, first visible position is 8, you want position 10, wantedChild
		// will now be 2
		// So that means your view is child view 2 in the GridView object
		if (wantedChild < 0 || wantedChild >= gridView.getChildCount()) {
			return null;
		}

		DebugLog.logWarningTag(logTag, "wantedChild:" + wantedChild + " index:"
				+ index);
		return gridView.getChildAt(wantedChild);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

		showProgress();

		// The adapter must have tagged each tile with its Clip under clip_tag.
		final Clip clip = (Clip) view.getTag(R.id.clip_tag);

		String clipTitle = clip.getTitle();
		if (ObbenoPrime.getInstance().isNetworkUnavailable()) {
			if (getActivity() instanceof HomeActivity) {
				((HomeActivity) getActivity()).showInternetOffDialog();
			} else if (getActivity() instanceof CollectionGridActivity) {
				((CollectionGridActivity) getActivity()).showInternetOffDialog();
			}
		} else if ("clip".equals(clip.getType())) {
			// The row is the index of the parent's parent among the grid's children, plus one, so
			// "not found" (-1) becomes 0. It is stored with the 1-based position.
			int row = -1;

			if (gridView != null && parent.getParent() != null) {
				row = gridView.indexOfChild((View) parent.getParent());
			}
			row++;

			ObbenoPrime.getInstance().setScreenSize(row, position + 1);

			final Container recommendation = (Container) view
					.getTag(R.id.clip_recommendations);

			// A fully downloaded clip plays from download dir + clip id + ".3gp" and skips
			// billing.
			if (downloadManager.getStatus(clip) == DownloadState.SUCCESSFUL) {
				Intent videoIntent = new Intent(getActivity(),
						VideoActivity.class);
				String localVideoPath = downloadManager.getClipStore()
						.getDownloadDir() + clip.getId() + ".3gp";
				DebugLog.logWarningTag(logTag,
						"opening local file:" + localVideoPath);
				videoIntent.putExtra("video_url", localVideoPath);
				videoIntent.putExtra("lock_landscape", true);
				videoIntent.putExtra("pageid",
						TrackingConstants.HOMEPAGE);
				videoIntent.putExtra("clip_title", clipTitle);
				videoIntent.putExtra("clip", clip);
				startActivity(videoIntent);
			} else {

				// Clips not fully downloaded go through the billing check in onClipClicked.
				onClipClicked(clip, recommendation);

			}
		} else if ("playlist".equals(clip.getType())) {

			int row = -1;

			if (gridView != null && parent.getParent() != null) {
				row = gridView.indexOfChild((View) parent.getParent());
			}
			row++;

			ObbenoPrime.getInstance().setScreenSize(row, position + 1);
			Intent i = new Intent(getActivity(), PlaylistActivity.class);

			i.putExtra("clip", clip);
			i.putExtra("isEpisodic", true);
			// The page id is the category title in lowercase with spaces removed, e.g. "Tv Shows"
			// → "tvshows"; it is empty when there is no category.
			String pageId = category != null ? category.getTitle().toLowerCase() : null;
			i.putExtra("pageid", pageId != null ? pageId.replace(" ", "") : "");
			// Started through the activity, so the result goes to the activity and not to this
			// fragment's onActivityResult.
			getActivity().startActivityForResult(i, 1);
		}
	}

	private void onClipClicked(final Clip clip,
			final Container recommendation) {

		showProgress();

		if (clip != null) {
			// Stored so that startPlayback and a later purchase result both use this clip and its
			// recommendations.
			this.paidClip = clip;
			this.paidContainer = recommendation;
			if (clip.getPaid().equalsIgnoreCase("true")) {
				DebugLog.logInfo("Kiran c=if check ");

				this.paidClip = clip;
				this.paidContainer = recommendation;
				startPlayback();
			} else {
				startPlayback();
			}
		}

	}

	private void startPlayback() {
		String pageId = "";

		// Uses the category title in lowercase with spaces kept, otherwise the "pageid" argument,
		// otherwise empty.
		if (category != null) {
			pageId = category.getTitle().toLowerCase();
		} else {
			Bundle bundle = getArguments();
			if (bundle != null) {
				pageId = bundle.getString("pageid","");
			}

		}

		BillingManager.getInstance().playClip(getActivity(), paidClip,
				episodic, paidContainer, pageId, new ResultListener() {

					@Override
					public void onResult(int code, String message) {

						// Only result code 0 rebinds the grid.
						if (code == 0) {

							refreshView();
						}

					}
				});
	}

	private void refreshView() {
		try {
			// Looks up the grid again from the current view; failures, such as no view yet, are
			// logged and ignored.
			gridView = (GridView) getView().findViewById(R.id.tile_grid);
			gridView.setNumColumns(numColumns);
			// Keeps an existing adapter so its loaded state and listeners stay.
			if (adapter == null) {
				adapter = new ClipTileAdapter3(container, getActivity());
			}
			adapter.setOfflineMode(false);
			gridView.setAdapter(adapter);
			adapter.setViewProvider(new ClipTileAdapter3.ViewProvider() {

				@Override
				public View getViewAt(int position) {
					return getChildAtPosition(position);
				}
			});

		} catch (Exception ex) {
			ex.printStackTrace();

			DebugLog.logDebugTag(logTag, "refreshView " + ex.getMessage());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// The keys must match those read in onCreate; each value is stored as a Serializable or a
		// String.
		outState.putSerializable("category", category);
		outState.putSerializable("container", container);
		outState.putString("channelid", channelId);
		outState.putSerializable("paidclip", paidClip);
		outState.putSerializable("paidcontainer", this.paidContainer);
		outState.putString("genre", this.genre);
		outState.putString("lang", this.language);
		outState.putString("type" , this.contentType);
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	
		logEpisode("Kiran Inside onActivityResult : Request Code : " + requestCode + " : resultCode : " + resultCode);
		// Reads the in-app billing extras; data must be non-null here.
		int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		logEpisode("Kiran Data Signature : " + dataSignature);
		logEpisode("Kiran purchase Data received : " + (purchaseData != null));

		// On RESULT_OK, the purchase JSON's productId is reported and the stored paidClip and
		// paidContainer open in VideoNewActivity. If parsing fails, only a message is shown.
		if (resultCode == FragmentActivity.RESULT_OK) {
			try {
				JSONObject jo = JSONObjectInstrumentation.init(purchaseData);
				String sku = jo.getString("productId");
				showMessage("You have bought the " + sku
						+ ". Excellent choice, adventurer!");

				FragmentActivity activity = getActivity();
                Intent videoIntent = new Intent(activity,VideoNewActivity.class);

                Bundle b = new Bundle();
                b.putSerializable("clip", paidClip);
                b.putSerializable("recommendations", paidContainer);
                videoIntent.putExtras(b);
				startActivity(videoIntent);
			} catch (JSONException e) {
				showMessage("Failed to parse purchase data.");
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the register in onCreate; the adapter is also removed from the download
		// manager's listeners.
		EventBus.getDefault().unregister(this);
		downloadManager.removeListener(adapter);
	}

	private void showMessage(final String message) {
		// Hands the prefixed text and this fragment's handler to a utility rather than showing it
		// here.
		ObbenoUtils.registerHandler("EpisodicTabFragment - " +message, handler);

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {

	}

	private void loadMoreData() {
		// The offset is the number of clips already held, e.g. 40 loaded → start=40, limit=20.
		showLoadingDialog();
		showProgress();
		requestParams.put("id", channelId);
		requestParams.put("start", "" + container.getClip().size());
		requestParams.put("limit", "" + pageSize);
		requestParams.put("genre", this.genre);
		requestParams.put("lang", this.language);
		requestParams.put("type", contentType);

		loader.setParams(requestParams);

		// Any non-empty type loads by type; only an empty type loads the container.
		if (!"".equals(contentType)) {

			loader.loadByType();

		} else {
			loader.loadContainer();

		}

	}

	/**
	 * Any dialog still showing is dismissed before a new one is created; cancelling it ends the
	 * footer refresh.
	 */
	private void showLoadingDialog() {

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();

		}
		progressDialog = LoadingDialog.create(getActivity());
		progressDialog.setOnCancelListener(null);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pullToRefreshView.onFooterRefreshComplete();
					}
				});
	}

	/**
	 * Events for other channels, or with a null id, are ignored.
	 */
	public void onEvent(ClipListEvent clipsEvent) { 
		if(clipsEvent.getId() != null && channelId != null && channelId.equals(clipsEvent.getId())){

			dismissLoadingDialog();
			

			String errorMessage = clipsEvent.getMessage();
			// A non-empty message means the load failed; the exact text "no more data" also stops
			// paging.
			if (!TextUtils.isEmpty(errorMessage)) {

				showMessage(errorMessage);

				if (errorMessage.equals("no more data")) {
					hasMoreData = false;
				}

			} else {

				pullToRefreshView.onFooterRefreshComplete();
				List<Clip> clips = clipsEvent.getClips();
				// New clips are appended to the shared container, and the adapter is told so the
				// grid grows.
				this.container.getClip().addAll(clips);
				adapter.notifyDataSetChanged();

				pageNumber++;

				// E.g., with pageSize 20, a page of 13 clips is taken as the last one.
				if (clips != null && clips.size() < pageSize) {

					hasMoreData = false;
				}
				try {

					DebugLog.logWarningTag("neo", "from expisodic#2 " + genre
							+ language);

					// Genre and language are added to the analytics map only when both are
					// non-null.
					Map<String, String> map = new HashMap<String, String>();

					if (genre != null && language != null) {
						map.put("genre", genre);
						map.put("lang", language);

					}

					updatePagePosition(scrollPos);

					// Episodic lists report as the list page; otherwise a "Movies" or "Songs"
					// category title picks the event, else null. The category must be non-null on
					// that branch, and exceptions here are caught.
					if (episodic) {
						AnalyticsTracker.getInstance().reportPageView(
								TrackingConstants.LIST_PAGE, null,
								TrackingConstants.SCROLL, null, null, -1,
								ObbenoPrime.getInstance().getScreenSize()[0],
								ObbenoPrime.getInstance().getScreenSize()[1],
								map);
					} else {

						String eventProperty = null;
						if ("Movies".equalsIgnoreCase(category.getTitle())) {
							eventProperty = TrackingConstants.MOVIES;
						} else if ("Songs".equalsIgnoreCase(category.getTitle())) {
							eventProperty = TrackingConstants.SONGS;
						}
						AnalyticsTracker.getInstance().reportPageView(
								eventProperty, null, TrackingConstants.SCROLL,
								null, null, -1,
								ObbenoPrime.getInstance().getScreenSize()[0],
								ObbenoPrime.getInstance().getScreenSize()[1],
								map);
					}

				} catch (Exception exception) {
					exception.printStackTrace();
				}

			}

		}


	}

	private void dismissLoadingDialog() {if(progressDialog !=null && progressDialog.isShowing()){
		progressDialog.dismiss();

	}

		
	}
	
	private void logEpisode(String string){
		DebugLog.logInfo(logTag + " Kiran episode " + string);
	}

	public ClipTileAdapter3 getAdapter() {
		return adapter;
	}

	private void updatePagePosition(int pagePos) {
		// Turns a grid index into a 1-based row and column, e.g. index 7 with 3 columns → row 3,
		// column 2.
		int row = pagePos / numColumns + 1;
		int col = pagePos % numColumns + 1;
		ObbenoPrime.getInstance().setScreenSize(row, col);
	}
}
