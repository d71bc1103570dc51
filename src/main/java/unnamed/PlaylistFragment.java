/*
 * Shows a Container's clips as a tile grid and pages in more of them as the user scrolls. When
 * scrolling stops with the last item visible, requestContainer sends id, start, limit, genre and
 * lang through a ContainerLoader. The reply comes back on the EventBus as a ClipTypeEvent, and
 * onEvent appends it to the same clip list the adapter reads. channelId links the two halves: only
 * events whose id equals it are handled. The fragment registers on the bus in onCreate, before any
 * request can be made, and unregisters in onDestroy; tapping a tile opens PlaylistActivity for
 * that clip.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.PlaylistActivity;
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

public class PlaylistFragment extends SherlockFragment
        implements PagerListener, AdapterView.OnItemClickListener, PullToRefreshView.OnFooterRefreshListener {

    private static final String TAG = PlaylistFragment.class.getSimpleName();
    /**
     * Passed to the adapter as its cascade setting; setupViews reads it only once, so it must be
     * set before the view is built.
     */
    private boolean showAsCollection = true;
    /**
     * The object the adapter is built over; onEvent adds fetched clips straight into its clip
     * list, so that list is also the adapter's data.
     */
    private Container container;
    private GridView gridView;
    private ClipTileAdapter adapter;
    private Handler uiHandler = new Handler(Looper.myLooper());
    private DownloadManager downloadManager = DownloadManager.getInstance();
    private String sectionTitle;
    /**
     * Cleared when a page returns fewer clips than pageSize or the loader reports "no more data";
     * while false, reaching the end of the grid sends no request. setHasMoreData can turn it back
     * on.
     */
    private boolean hasMoreData = true;
    private int columnCount;
    private PullToRefreshView pullToRefreshView;
    /**
     * Next page to fetch. It starts at 1 because the clips already in the container count as page
     * 0, and start = page * pageSize, e.g. 1 * 20 = 20.
     */
    private int page = 1;
    /**
     * Replaced in setupViews by the container's initial clip count, so every later page asks for
     * that many clips.
     */
    private int pageSize = 20;
    private Category category;
    private LoadingDialog loadingDialog;
    private ContainerLoader containerRequester;
    /**
     * Id that incoming ClipTypeEvents must match; set from the argument container in onCreate and
     * replaced with the category id on each request.
     */
    private String channelId = "";
    private String genre = "";
    private String lang = "";
    /**
     * Handed to registerHandler when a loader message is shown.
     */
    private Handler handler = new Handler();

    /**
     * Leaves container null; setupViews reads it, so it must be restored from saved state before
     * the view is created.
     */
    public PlaylistFragment() {

    }

    public PlaylistFragment(Container container) {
        super();
        this.container = container;
    }

    /**
     * Shows the category's first container, so the category needs at least one. Keeping the
     * category is what enables paging and supplies the pageid sent on taps.
     */
    public PlaylistFragment(String title, Category category) {
        this(category.getContainer().get(0));
        this.sectionTitle = title;
        this.category = category;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields across a configuration change; the bundle below
        // restores them when the fragment is recreated from saved state.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            container = (Container) savedInstanceState.getSerializable("container");
            showAsCollection = savedInstanceState.getBoolean("show_as_collection");
            category = (Category) savedInstanceState.getSerializable("category");
            channelId = savedInstanceState.getString("channelid");
            genre = savedInstanceState.getString("genre");
            lang = savedInstanceState.getString("lang");

        }
        EventBus.getDefault().register(this);
        containerRequester = new ContainerLoader();
        // This runs after the restore, so a container passed in the arguments overrides the
        // restored channelId.
        Bundle args = getArguments();
        if (args != null) {
            Serializable object = args.getSerializable("container");
            if (object != null && object instanceof Container) {
                channelId = ((Container) object).getId();
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tile_grid_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    private void setupViews(View view) {
        pullToRefreshView = (PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view);
        pullToRefreshView.setupRefresh();
        pullToRefreshView.setOnFooterRefreshListener(this);

        gridView = (GridView) view.findViewById(R.id.tile_grid);
        columnCount = getResources().getInteger(R.integer.grid_columns);
        gridView.setNumColumns(columnCount);
        // The adapter reads the container object itself, so clips added in onEvent appear once
        // notifyDataSetChanged is called.
        adapter = new ClipTileAdapter(container, getActivity());
        pageSize = container.getClip().size();
        adapter.setShowCascade(showAsCollection);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(adapter);
        gridView.setNumColumns(getResources().getInteger(R.integer.grid_columns));
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // Fires only when scrolling stops with the last item visible; a fling that
                        // ends elsewhere loads nothing.
                        if (absListView.getLastVisiblePosition() == absListView.getCount() - 1) { // check if end has been reached
                            Log.e("LJKK", "hasMoreData : " + hasMoreData);
                            if (hasMoreData) {
                                if (ObbenoPrime.getInstance().isNetworkUnavailable()) {
                                    ((HomeActivity) getActivity()).showInternetOffDialog();
                                } else {
                                    requestContainer();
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

    public void setShowAsCollection(boolean showAsCollection) {
        this.showAsCollection = showAsCollection;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The column count comes from a resource that may differ per configuration, so it is read
        // again here; columnCount, used by reportItemPosition, keeps the value from setupViews.
        gridView.setNumColumns(getResources().getInteger(R.integer.grid_columns));
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void startIdleCountDown() {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreate; without it the bus would keep delivering
        // events to the destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void resetConfiguration() {

    }


    /**
     * position is the adapter position. It is forwarded as scroll_pos and used to derive the row and
     * column reported for the tap.
     */
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        try {
            if (ObbenoPrime.getInstance().isNetworkUnavailable()) {
                ((HomeActivity) getActivity()).showInternetOffDialog();
            } else {
                reportItemPosition(position);
                final Clip clip = (Clip) adapter.getItem(position);

                Intent intent = new Intent(getActivity(), PlaylistActivity.class);

                intent.putExtra("clip", clip);
                intent.putExtra("isEpisodic", true);

                // pageid is the category title in lower case with spaces removed, e.g. "New
                // Releases" becomes "newreleases"; without a category it is an empty string.
                String title = category != null ? category.getTitle().toLowerCase() : null;
                intent.putExtra("pageid", title != null ? title.replace(" ", "") : "");
                intent.putExtra("scroll_pos", position);
                // Started through the activity, so the activity, not this fragment, receives the
                // result for request code 1.
                getActivity().startActivityForResult(intent, 1);
            }
        } catch (Exception e) {
            // relaunch the app from its launcher activity
            Intent i = getActivity().getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
            // CLEAR_TOP removes activities above an existing launcher instance; the current
            // activity is then finished.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            getActivity().finish();
            DebugLog.logDebugTag(TAG, "error:" + e.getMessage());
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read back in onCreate.
        outState.putSerializable("container", container);
        outState.putBoolean("show_as_collection", showAsCollection);
        outState.putString("channelid", channelId);
        outState.putSerializable("category", category);
        outState.putString("genre", genre);
        outState.putString("lang", lang);
        super.onSaveInstanceState(outState);
    }


    private void requestContainer() {
        // Without a category nothing is requested, so a fragment built from a Container alone
        // never pages.
        if (category != null) {
            showLoadingDialog();
            Map<String, String> params = new HashMap();
            // Overwrites channelId so that the reply, tagged with the category id, passes the
            // check in onEvent.
            channelId = category.getId();
            params.put("id", channelId);
            // With page 2 and pageSize 20 this asks for 20 clips starting at 40.
            params.put("start", "" + page * pageSize);
            params.put("limit", "" + pageSize);
            params.put("genre", genre);
            params.put("lang", lang);
            containerRequester.setParams(params);
            containerRequester.loadContainerTyped();
        }
    }

    private void showLoadingDialog() {
        // A dialog still showing from an earlier request is dismissed before the reference is
        // replaced.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = LoadingDialog.create(getActivity());
        loadingDialog.setOnCancelListener(null);
        loadingDialog.setCanceledOnTouchOutside(false);

        // Cancelling the dialog ends the footer refresh state of the pull view.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                pullToRefreshView.onFooterRefreshComplete();

            }
        });

    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {

    }

    public void onEvent(ClipTypeEvent event) {
        // Events for other ids are ignored, and so is every event while channelId is null.
        if (event.getId() != null && channelId != null
                && channelId.equals(event.getId())) {
            dismissLoadingDialog();
            String message = event.getMessage();
            // A non-empty message means no clips arrived. It is shown and page stays the same, so
            // the next scroll to the end asks for the same range again, unless the message is
            // exactly "no more data".
            if (!TextUtils.isEmpty(message)) {
                showMessage(message);
                if (message.equals("no more data")) {
                    hasMoreData = false;
                }
            } else {
                List<Clip> clipList = event.getClips();
                container.getClip().addAll(clipList);
                adapter.notifyDataSetChanged();
                // page advances only after clips arrive, so the next request asks for the
                // following range.
                page++;
                // A short page ends paging, e.g. 12 clips against pageSize 20; a full page leaves
                // hasMoreData true.
                if (clipList != null && clipList.size() < pageSize) {
                    hasMoreData = false;
                }
                // Activities implementing DataLoadedListener are told after the grid has the new
                // clips.
                if (getActivity() instanceof DataLoadedListener) {
                    ((DataLoadedListener) getActivity()).onDataLoaded();
                }

            }
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void showMessage(String msg) {

        ObbenoUtils.registerHandler("PlaylistFragment - " + msg, handler);

    }

    public ClipTileAdapter getAdapter() {
        return adapter;
    }

    public void scrollToTop() {
        if (gridView != null) {
            gridView.smoothScrollToPosition(0, 0);
        }
    }

    public interface DataLoadedListener {
        public void onDataLoaded();
    }

    /**
     * Changes the range of the next request only; nothing is reloaded.
     */
    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Sent with the next request; clips already shown stay as they are.
     */
    public void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * Sent with the next request; clips already shown stay as they are.
     */
    public void setLang(String lang) {
        this.lang = lang;
    }

    @Override
    public void onPageSelected2(int position) {

    }

    private void reportItemPosition(int index) {
        // Row and column are 1-based; with 3 columns, index 7 gives row 3, column 2.
        int screenRow = index / columnCount + 1;
        int screenCol = index % columnCount + 1;
        ObbenoPrime.getInstance().setScreenSize(screenRow, screenCol);
    }

    public void setHasMoreData(boolean hasMoreData){
    	this.hasMoreData = hasMoreData;
    }
    
}
