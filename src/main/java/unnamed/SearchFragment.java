/*
 * A search-results screen that shows a grid of tiles built from a Container's clips and pages in
 * more results when the grid is scrolled to its last item. Scrolling to the bottom calls loadMore,
 * which sends a parameter map through searchLoader. The answer comes back as a ClipListEvent on
 * the EventBus, and onEvent appends its clips to the container, notifies the adapter and advances
 * pageNumber. A tile click goes to local playback, billing-gated playback or a playlist screen.
 * The clicked clip and its recommendations are kept in paidClip and paidContainer, which survive
 * recreation through the saved state and feed the purchase result in onActivityResult. In
 * appliance mode, loading and clicks start the activity's idle countdown instead.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.PlaylistActivity;
import com.obbeno.primeapp.activities.VPrimeSearchActivity;
import com.obbeno.primeapp.activities.VideoActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Events;
import com.obbeno.primeapp.widget.PullToRefreshView;
import com.obbeno.primeapp.xmlmodels.Category;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.Container;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Also acts as the pager's listener, the grid's item-click listener and the pull view's footer
 * listener, though the footer callback does nothing.
 */
public class SearchFragment extends SherlockFragment implements PagerListener, GridView.OnItemClickListener,
        PullToRefreshView.OnFooterRefreshListener {

    private static final String LOG_TAG = SearchFragment.class.getSimpleName();
    private VPrimeSearchActivity activity;
    private SearchTileAdapter adapter;
    private Category category;
    private Container container;
    private String keyword;
    private GridView gridView;
    private int columns;
    /**
     * Process-wide download manager; the adapter is removed from its listeners in onDestroy.
     */
    private DownloadManager downloadManager = DownloadManager.getInstance();
    private int position = 0;
    private boolean paidFlag = false;
    private Clip paidClip;
    private Container paidContainer;
    private Handler handler = new Handler();
    private ContainerLoader searchLoader;
    /**
     * Gates loadMore; onEvent clears it when the server answers "no more data" or returns a short
     * page, and nothing sets it back to true.
     */
    private boolean hasMoreData = true;
    private LoadingDialog loadingDialog;
    private PullToRefreshView pullRefreshView;
    /**
     * The request offset is pageNumber * pageSize, so with a page size of 10 the first loadMore
     * asks for start 10, and after one successful page it asks for start 20.
     */
    private int pageNumber = 1;
    private int pageSize = 10;
    private TextView messageView;
    /**
     * Reused for every loadMore; each call overwrites the same five keys before handing the map to
     * the loader.
     */
    private Map<String, String> params = new HashMap<String, String>();
    private String mode;
    private int clipCount;
    private String searchTrigger;
    private String containerMode;

    public SearchFragment() {
    }

    /**
     * The container must be non-null here, because its mode and clip count are read at
     * construction.
     */
    public SearchFragment(Container container, String keyword, String searchTrigger, String mode) {
        this.container = container;
        this.keyword = keyword;
        this.searchTrigger = searchTrigger;
        this.mode = mode;
        this.containerMode = container.getMode();
        this.clipCount = container.getClip().size();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (VPrimeSearchActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields, including the adapter, across activity recreation. A
        // non-null saved Bundle still overwrites the five restored fields.
        setRetainInstance(true);

        if (savedInstanceState != null) {
            category = (Category) savedInstanceState.getSerializable("category");
            container = (Container) savedInstanceState.getSerializable("container");
            keyword = savedInstanceState.getString("keyword");
            paidClip = (Clip) savedInstanceState.getSerializable("paidclip");
            paidContainer = (Container) savedInstanceState.getSerializable("paidcontainer");
        }
        // Registration is what lets onEvent receive search pages; it is paired with the unregister
        // call in onDestroy.
        EventBus.getDefault().register(this);
        searchLoader = new ContainerLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_gridview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    @Override
    public void startIdleCountDown() {
        // The idle countdown callback rebuilds the grid's adapter wiring through refreshView.
        refreshView();
    }

    @Override
    public void resetConfiguration() {
    }

    @Override
    public void onPageSelected2(int position) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any spinner left by loadMore or handleClipClick. Item clicks are enabled here and
        // removed in onPause, so taps only act while the fragment is resumed.
        hideProgress();
        enableItemClicks();
        // A page-view event is queued on every resume, not only on the first display.
        trackSearch();
    }

    @Override
    public void onPause() {
        super.onPause();
        disableItemClicks();
    }

    private void setupViews(View view) {
        pullRefreshView = (PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view);
        messageView = (TextView) view.findViewById(R.id.container_msg_view);

        // The container's message banner is shown only when its text is non-empty; otherwise it is
        // collapsed so it takes no space.
        if (StringUtils.isEmpty(container.getMessage())) {
            messageView.setText("");
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(container.getMessage());
            messageView.setVisibility(View.VISIBLE);
        }
        pullRefreshView.setupRefresh();

        pullRefreshView.setOnFooterRefreshListener(this);

        gridView = (GridView) view.findViewById(R.id.tile_grid);

        columns = getResources().getInteger(R.integer.grid_columns);
        gridView.setNumColumns(columns);

        // With retained instance, the adapter from a previous view is reused, so already loaded
        // pages are not rebuilt.
        if (adapter == null)
            adapter = new SearchTileAdapter(container, getActivity(), keyword);

        adapter.setShowBadges(false);
        gridView.setAdapter(adapter);

        // Lets the adapter ask for the on-screen tile view of a position; it gets null for tiles
        // scrolled out of view.
        adapter.setListener(new SearchTileAdapter.ItemViewProvider() {

            @Override
            public View getItemView(int position) {
                return getChildAtPosition(position);
            }
        });
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger down, suggestions are cleared and the keyboard hidden. Returning false
                // leaves the event unconsumed, so scrolling and item clicks still work.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        activity.clearSuggestions();
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //hide keyboard
                        break;
                }
                return false;
            }
        });
        setupScrollListener();
    }

    private void setupScrollListener() {

        gridView.setOnScrollListener(new GridView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // Loading is triggered only when scrolling settles with the last item
                        // visible, for example with 20 items the last visible position must be 19.
                        if (view.getLastVisiblePosition() == view.getCount() - 1) {
                            Log.e(LOG_TAG, "hasMoreData : " + hasMoreData);
                            if (hasMoreData) {
                                try {
                                    // In appliance mode, reaching the end restarts the idle
                                    // countdown instead of fetching another page.
                                    if (ObbenoPrime.getInstance().isApplianceMode()) {
                                        if (getActivity() instanceof VPrimeSearchActivity)
                                            ((VPrimeSearchActivity) getActivity()).startIdleCountDown();
                                    } else {
                                        loadMore();
                                    }
                                } catch (Exception ee) {
                                    DebugLog.logWarningTag(LOG_TAG, "Exception SearchFragment  - "
                                            + ee);
                                    ee.printStackTrace();
                                }
                            }
                        }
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The column count is re-read because the resource can differ between configurations.
        int columns = getResources().getInteger(R.integer.grid_columns);
        gridView.setNumColumns(columns);
    }

    private void showProgress() {
        getActivity().setProgressBarIndeterminateVisibility(true);
    }

    private void hideProgress() {
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    private View getChildAtPosition(int position) {
        View wantedView = null;
        // Converts an adapter position to a child index of the recycled grid; for example,
        // position 14 with first visible position 12 gives child 2, and anything outside
        // 0..childCount-1 returns null.
        int wantedPosition = position - gridView.getFirstVisiblePosition();
        if (wantedPosition >= 0 && wantedPosition < gridView.getChildCount()) {
            DebugLog.logWarningTag(LOG_TAG, "wantedChild:" + wantedPosition + " index:" + position);
            wantedView = (View) gridView.getChildAt(wantedPosition);
        }
        return wantedView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // The tile view carries its clip and its recommendations container as tags under these
        // ids.
        final Clip clip = (Clip) view.getTag(R.id.clip_tag);
        final String from = clip.getTitle();

        final Container recommendations = (Container) view.getTag(R.id.clip_recommendations);
        // Every click records the tile's row and column before any branching.
        reportPosition(position);
        if ("clip".equals(clip.getType())) {

            // A fully downloaded clip plays from disk. Its path is the des field of the first
            // stored row with the same clip_id, and a database error or no row leaves the path
            // empty.
            if (downloadManager.getStatus(clip) == DownloadState.SUCCESSFUL) {

                final Intent videoIntent = new Intent(getActivity(), VideoActivity.class);
                videoIntent.putExtra("clip_title", from);
                videoIntent.putExtra("clip", clip);

                String videoPath = "";
                try {
                    List<Clip> list = DatabaseHelperHolder.getInstance().getHelper().getClipDao().queryForEq("clip_id", clip.getId());
                    if (list != null && list.size() > 0)
                        videoPath = list.get(0).getDes();
                } catch (SQLException e1) {
                    videoPath = "";
                }
                DebugLog.logWarningTag(LOG_TAG, "opening local file:" + videoPath);
                final String pageId = TrackingConstants.SEARCH_RESULTS;
                // An expired user opening a paid clip must go through BillingManager, which needs
                // the network. Offline, the activity is only asked to reset its configuration.
                if (ObbenoPrime.getInstance().getCurrentUser().isExpired() && clip.getPaid().equalsIgnoreCase("true")) {
                    if (ObbenoPrime.getInstance().checkNetwork()) {
                        BillingManager.getInstance().playDownloadedClip(activity, clip, videoPath, pageId);
                    } else {
                        if (activity instanceof VPrimeSearchActivity)
                            ((VPrimeSearchActivity) activity).resetConfiguration();
                    }
                } else {
                    // Otherwise, the local file opens directly in VideoActivity, locked to
                    // landscape and tagged with the search keyword and page id.
                    videoIntent.putExtra("video_url", videoPath);
                    videoIntent.putExtra("lock_landscape", true);
                    videoIntent.putExtra("is_searched", true);
                    videoIntent.putExtra("search_key", keyword);
                    videoIntent.putExtra("pageid", pageId);
                    startActivity(videoIntent);
                }
            } else {
                // A clip that is not downloaded goes through the billing flow, unless appliance
                // mode is on.
                if (ObbenoPrime.getInstance().isApplianceMode()) {
                    if (getActivity() instanceof VPrimeSearchActivity)
                        ((VPrimeSearchActivity) getActivity()).startIdleCountDown();
                } else
                    handleClipClick(clip, recommendations);
            }
        } else if ("playlist".equals(clip
                .getType())) {
            if (ObbenoPrime.getInstance().isApplianceMode()) {
                if (getActivity() instanceof VPrimeSearchActivity)
                    ((VPrimeSearchActivity) getActivity()).startIdleCountDown();
            } else {
                final Intent playlistIntent = new Intent(activity, PlaylistActivity.class);
                playlistIntent.putExtra("clip", clip);
                playlistIntent.putExtra("isEpisodic", true);
                playlistIntent.putExtra("pageid", TrackingConstants.SEARCH_RESULTS);
                startActivity(playlistIntent);
            }
        }

    }

    /**
     * Both paid and free clips end in requestPlayback; the branches differ only in logging. The
     * clip and recommendations are stored first, because requestPlayback reads them from the
     * fields and onActivityResult reuses them after a purchase.
     */
    private void handleClipClick(Clip clip, Container recommendations) {
        showProgress();
        if (clip != null) {
            paidClip = clip;
            paidContainer = recommendations;
            if (clip.getPaid().equalsIgnoreCase("true")) {
                DebugLog.logInfo("Adit c=if check ");
                this.paidClip = clip;
                this.paidContainer = recommendations;
                requestPlayback();
            } else {
                requestPlayback();
            }
        }
    }

    private void requestPlayback() {
        boolean categoryBrowsing = true;
        BillingManager.getInstance().playWithSearch(getActivity(), categoryBrowsing,
                keyword, paidClip, paidFlag, paidContainer, TrackingConstants.SEARCH_RESULTS, new ResultListener() {
                    @Override
                    public void onResult(int resultCode, String methodCode) {
                        // A result code of 0 rebuilds the grid wiring.
                        if (resultCode == 0) {
                            refreshView();
                        }
                    }
                });
    }

    private void refreshView() {
        try {
            // The grid is looked up again from the current view. If the view is already gone,
            // getView() returns null, and the exception is caught and logged.
            gridView = (GridView) getView().findViewById(R.id.tile_grid);
            gridView.setNumColumns(columns);
            if (adapter == null)
                adapter = new SearchTileAdapter(container, getActivity(), keyword);

            adapter.setShowBadges(false);
            gridView.setAdapter(adapter);

            adapter.setListener(new SearchTileAdapter.ItemViewProvider() {

                @Override
                public View getItemView(int position) {
                    return getChildAtPosition(position);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebugTag(LOG_TAG, "refreshView " + e.getMessage());
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read back in onCreate.
        outState.putSerializable("category", category);
        outState.putSerializable("container", container);
        outState.putString("keyword", keyword);
        outState.putSerializable("paidclip", paidClip);
        outState.putSerializable("paidcontainer", paidContainer);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Results without data are ignored, as are any result codes other than RESULT_OK.
        if (data == null) {
            return;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // After a successful purchase, the productId is parsed from the purchase JSON and the
        // video screen opens with the clip and recommendations saved from the last click. A
        // malformed JSON string only shows an error message.
        if (resultCode == Activity.RESULT_OK) {
            try {
                String sku = JSONObjectInstrumentation.init(purchaseData).getString("productId");
                showMessage("You have bought the " + sku + ". Excellent choice, adventurer!");

                final FragmentActivity activity = getActivity();
                Intent i = new Intent(activity, VideoNewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("clip", paidClip);
                bundle.putSerializable("recommendations", paidContainer);
                i.putExtras(bundle);
                startActivity(i);

            } catch (JSONException e) {
                showMessage("Failed to parse purchase data.");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registration in onCreate, so events stop reaching a destroyed fragment.
        EventBus.getDefault().unregister(this);
        downloadManager.removeListener(adapter);
    }

    private void showMessage(String message) {
        // Messages are prefixed with the fragment name and passed with this fragment's Handler to
        // ObbenoUtils.registerHandler.
        ObbenoUtils.registerHandler("SearchFragment - " + message, handler);
    }


    /**
     * Footer pull does nothing here; paging is driven by the scroll listener.
     */
    @Override
    public void onFooterRefresh(PullToRefreshView view) {

    }

    private void loadMore() {
        showLoadingDialog();
        showProgress();

        // The id "search:" plus the keyword is what onEvent compares against, so results for
        // another keyword are dropped.
        params.put("id", "search:" + keyword);
        params.put("keyword", keyword);
        params.put("start", "" + pageNumber * pageSize);
        params.put("limit", "" + pageSize);
        params.put("mode", mode);
        searchLoader.setParams(params);
        searchLoader.searchClips();
    }

    private void showLoadingDialog() {
        // Any dialog still showing is dismissed first, so only one is held. Back presses and
        // outside touches cannot cancel the new one.
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
        loadingDialog = LoadingDialog.create(getActivity());
        loadingDialog.setOnCancelListener(null);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pullRefreshView.onFooterRefreshComplete();
            }
        });
    }

    public void onEvent(ClipListEvent event) {
        if (!("search:" + keyword).equals(event.getId())) return; // only this search's pages
        dismissLoadingDialog();
        String message = event.getMessage();
        // A message takes precedence over clips. Only the exact text "no more data" stops paging;
        // any other message is just shown, and paging stays enabled.
        if (!TextUtils.isEmpty(message)) {
            showMessage(message);
            if (message.equals("no more data"))
                hasMoreData = false;
        } else if (event.getClips() != null && event.getClips().size() > 0) {
            List<Clip> newClips = event.getClips();
            container.getClip().addAll(newClips);
            adapter.notifyDataSetChanged();
            pageNumber++;
            // A short page means the end of the results; for example, with a page size of 10, a
            // page of 7 clips sets hasMoreData to false.
            if (newClips != null && newClips.size() < pageSize)
                hasMoreData = false;
            try {
                // Failures in reporting or tracking are swallowed, so the clips already appended
                // stay in place.
                reportPosition(position);
                trackSearch();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    public SearchTileAdapter getAdapter() {
        return adapter;
    }

    // Reports the 1-based row and column of the tile at the given position
    private void reportPosition(int position) {
        // For example, with 3 columns, position 7 gives row 3 and column 2. The columns field is
        // set in setupViews, and a value of 0 would throw on division.
        int row = (position / columns) + 1;
        int col = (position % columns) + 1;
        ObbenoPrime.getInstance().setScreenSize(row, col);
    }

    private void trackSearch() {

        // Builds a colon-separated key:value string for a page-view event.
        final StringBuilder params = new StringBuilder();
        params.append(":pageid:" + TrackingConstants.SEARCH_RESULTS);
        params.append(":origin:" + TrackingConstants.SEARCH);
        params.append(":pagenum:" + pageNumber);
        // The scroll trigger is added only for pages past the first, that is, after at least one
        // loadMore has succeeded.
        if (pageNumber > 1)
            params.append(":trigger:" + TrackingConstants.SCROLL);

        params.append(":searchtrigger:" + searchTrigger);
        params.append(":searchkey:" + ObbenoUtils.urlEncode(keyword));

        // The container's mode is included only when it is non-empty.
        if (!StringUtils.isEmpty(containerMode))
            params.append(":mode:" + containerMode);

        params.append(":" + ObbenoUtils.buildCommonInfo());

        final Events event = new Events(ObbenoUtils.generateUuid(),
                TrackingConstants.PAGE_VIEWED, params.toString());
        // The event is tagged with a fresh UUID and handed to the shared analytics tracker.
        AnalyticsTracker.getInstance().addEvent(event, true);
    }
}
