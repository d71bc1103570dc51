/*
 * Shows clips related to one clip in a grid, loads more as the user scrolls, and hands taps back
 * to the host activity. In container mode onCreate seeds the list with the container's other
 * clips; otherwise it asks ContainerApi for the first "recommended" page. When scrolling stops at
 * the end, requestRecommendationPage runs, and its callbacks pass results to appendClips, which
 * drops duplicates and refreshes ClipTileAdapter2 over the shared clips list. The host activity
 * must implement ClipSelectionListener, because onAttach casts to it and both the adapter and the
 * click handler call it.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.widget.PullToRefreshView;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.Container;
import com.obbeno.primeapp.xmlmodels.ContainerRsp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class RecommendationFragment extends SherlockFragment implements PagerListener, PullToRefreshView.OnFooterRefreshListener {

    private static final String TAG = RecommendationFragment.class.getCanonicalName();
    private GridView gridView;
    private boolean hasMoreData = true;
    private Handler handler = new Handler();
    /**
     * Counts pages loaded by scrolling. Each scroll request starts at (page + 1) * pageSize, e.g.
     * 8 while page is 0, because the initial request already covers start 0.
     */
    private int page = 0;
    private int pageSize = 8;
    private Clip clip;
    private String section;
    /**
     * Chooses the paging mode: true pages through the container itself, false through the
     * recommended list.
     */
    private boolean fromContainer;
    private Container container;

    ClipTileAdapter2 adapter;

    /**
     * Backing list of the adapter; the container seed in onCreate and appendClips add to it in
     * place.
     */
    List<Clip> clips = new ArrayList<Clip>();
    /**
     * Clips added from responses. Together with excludedClips it keeps a clip from appearing
     * twice, judged by Clip's equals and hashCode.
     */
    HashSet<Clip> addedClips = new HashSet<Clip>();
    /**
     * The container's clips seeded into the list, so responses that repeat them are dropped.
     */
    HashSet<Clip> excludedClips = new HashSet<Clip>();

    ClipSelectionListener listener;

    public Container getContainer() {
        return container;
    }

    public interface ClipSelectionListener {
        void onClipSelected(Clip clip, boolean show);
    }

    public RecommendationFragment() {

    }

    /**
     * "Recommended" is stored as a null section. onSaveInstanceState saves it as null, so it is
     * restored as null.
     */
    public RecommendationFragment(Clip clip, String section, boolean fromContainer, Container container) {
        this.clip = clip;
        this.fromContainer = fromContainer;
        this.container = container;
        if ("Recommended".equals(section)) {
            this.section = null;
        } else {
            this.section = section;
        }
    }

    /**
     * Read from resources at the end of onCreateView and used to turn a tapped position into a row
     * and column.
     */
    int columnCount = 0;

    @Override
    public void onFooterRefresh(PullToRefreshView view) {

    }

    public interface PageLoadListener {
        public void onPageLoaded();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        if (savedInstanceState != null) {
            this.clip = (Clip) savedInstanceState.getSerializable("clip");
            this.section = savedInstanceState.getString("section");
            this.container = (Container) savedInstanceState.getSerializable("container");
        }

        // Container mode needs a container with a clip list; otherwise the fragment falls back to
        // server recommendations for the clip. Both paths read clip's id, so clip must be set.
        if (fromContainer && container != null && container.getClip() != null) {
            for (Clip c : container.getClip()) {
                // The clip being shown is left out of its own list.
                if (!c.getId().equals(clip.getId())) {
                    clips.add(c);
                    excludedClips.add(c);
                }
            }
        } else {
            requestRecommendations(clip);
        }
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast with a clearer message when the activity is not a ClipSelectionListener.
        try {
            listener = (ClipSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RecommendedInterface");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recommend_grid_layout, container, false);
        // Any exception while setting up the pull view is swallowed, so the grid is still built.
        try {
            PullToRefreshView pullToRefreshView = (PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view);
            pullToRefreshView.setupRefresh();
            pullToRefreshView.setOnFooterRefreshListener(this);
        } catch (Exception e) {

        }

        gridView = (GridView) view.findViewById(R.id.gridView_tab1);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // Only when scrolling stops with the last tile visible. While hasMoreData
                        // is true, a request goes out each time this holds.
                        if (absListView.getLastVisiblePosition() == absListView.getCount() - 1) { // check if end has been reached
                            Log.e("LJKK", "hasMoreData : " + hasMoreData);
                            if (hasMoreData) {
                                requestRecommendationPage(clip, (page + 1) * pageSize, pageSize);
                            }
                        }
                        break;

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // If the adapter cannot be built, adapter stays null and the grid gets neither an adapter
        // nor click handling.
        try {
            adapter = new ClipTileAdapter2(clips, getActivity(), listener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (adapter != null) {
            DebugLog.logWarningTag("Tile", "getting tile");
            gridView.setAdapter(adapter);
            // Lets the adapter reach the on-screen tile view for a position through
            // getChildViewAt.
            adapter.setViewProvider(new ClipTileAdapter2.TileViewProvider() {
                @Override
                public View getViewAt(int position) {
                    return getChildViewAt(position);
                }
            });

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The position is reported before the network check, so it is recorded even
                    // when offline.
                    reportItemPosition(i);
                    Clip clip = adapter.getClipAt(i);
                    if (ObbenoPrime.getInstance().isNetworkUnavailable()) {
                        if (getActivity() instanceof VideoNewActivity) {
                            ((VideoNewActivity) getActivity()).showOfflineDialog();
                        }
                    } else {
                        // Free clips, and paid clips for a user who is not expired, go to the
                        // listener. Every other case, including a paid value other than "true" or
                        // "false", goes to BillingManager.
                        if (clip.getPaid().equalsIgnoreCase("false")) {
                            listener.onClipSelected(clip, false);
                        } else if (clip.getPaid().equalsIgnoreCase("true") && !ObbenoPrime.getInstance().getCurrentUser().isExpired()) {
                            listener.onClipSelected(clip, false);
                        } else {
                            BillingManager.getInstance().playClipWithoutCallback(getActivity(), clip, false, getContainer(), TrackingConstants.LIST_PAGE);
                        }
                    }
                }
            });
        }
        // Set before the view is returned, so it is in place before any tap can reach
        // reportItemPosition.
        columnCount = getResources().getInteger(R.integer.grid_columns);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a page view tagged with the URL-encoded container id, or an empty id when there
        // is no container; any exception from tracking is ignored.
        try {
            DebugLog.logWarningTag("neo", "from episodic #1");
            String containerId = container != null ? container.getId() : "";
            AnalyticsTracker.getInstance().reportPageView(TrackingConstants.PAGE_VIEW, TrackingConstants.RECOMMEND, TrackingConstants.DEFAULT_ALT, ObbenoUtils.urlEncode(containerId), null, -1, 0, 0);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the adapter from DownloadManager's listeners when the fragment goes away.
        DownloadManager.getInstance().removeListener(adapter);
    }

    @Override
    public void startIdleCountDown() {

    }

    @Override
    public void onPageSelected2(int position) {

    }

    @Override
    public void resetConfiguration() {

    }

    private View getChildViewAt(int index) {
        // Converts an adapter position to an index among the visible children. With the first
        // visible position 12, position 15 is child 3; positions off screen give null.
        int wantedChild = index - gridView.getFirstVisiblePosition();
        if (wantedChild >= 0 && wantedChild < gridView.getChildCount()) {
            DebugLog.logWarningTag(TAG, "wantedChild:" + wantedChild + " index:" + index);
            return gridView.getChildAt(wantedChild);
        } else {
            return null;
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Saved whenever there is a clip. A null section or container is saved as null.
        if (clip != null) {
            outState.putSerializable("clip", clip);
            outState.putString("section", section);
            outState.putSerializable("container", container);
        }
        super.onSaveInstanceState(outState);

    }


    /**
     * Asks for the first recommended page with start page (0) and pageSize. On success it appends
     * clips but leaves page unchanged, so the first scroll request begins at pageSize.
     */
    private void requestRecommendations(Clip clip) {
        try {
            ContainerApi recommendedApi = new ContainerApi();
            recommendedApi.loadPageRange("recommended", clip.getId(), section, page,
                    pageSize, new ContainerListener() {
                        @Override
                        public void onSuccess(ContainerRsp containerRsp) {
                            // A response without a container or clip list is reported the same way
                            // as a failure.
                            if (containerRsp.getContainer() != null &&
                                    containerRsp.getContainer().getClip() != null) {
                                appendClips(containerRsp);
                            } else {
                                try {
                                    ObbenoUtils.registerHandler("RecommendationFragment - failed to get Recommend Videos", handler);
                                } catch (Exception e) {

                                }
                            }
                        }

                        @Override
                        public void onFailure(ContainerRsp containerRsp) {
                            try {
                                ObbenoUtils.registerHandler("RecommendationFragment - failed to get Recommend Videos.", handler);
                            } catch (Exception e) {

                            }
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebugTag(TAG, "doRecommendContainerRequest " + e.getMessage());
        }
    }

    private void requestRecommendationPage(Clip clip, int start, int limit) {
        try {
            ContainerApi recommendedApi = new ContainerApi();
            if (fromContainer) {
                String section = this.section;
                String name = container != null ? container.getId() : "";
                // In container mode with the appliance flag on, the start is shifted by 20, e.g. 8
                // becomes 28.
                int startPosition = ApplianceManager.getInstance().isApplianceEnabled() ? start + 20 : start;
                // Container mode queries by the container id instead of "recommended".
                recommendedApi.loadPageRange(name, clip.getId(), section, startPosition,
                        limit, new ContainerListener() {
                            @Override
                            public void onSuccess(ContainerRsp containerRsp) {
                                if (containerRsp.getContainer() != null && containerRsp.getContainer().getClip() != null) {
                                    List<Clip> newClips = containerRsp.getContainer().getClip();
                                    if (newClips != null && newClips.size() > 0) {
                                        appendClips(containerRsp);
                                        page++;
                                        try {
                                            DebugLog.logWarningTag("neo", "from episodic #1");
                                            String name = containerRsp.getContainer() != null && containerRsp.getContainer().getId() != null ?
                                                    containerRsp.getContainer().getId() : "";
                                            AnalyticsTracker.getInstance().reportPageView(TrackingConstants.PAGE_VIEW, TrackingConstants.RECOMMEND, TrackingConstants.SCROLL, ObbenoUtils.urlEncode(name), null, -1, 0, 0);
                                        } catch (Exception e) {
                                        }
                                        // Compares the whole list, not the new page, with
                                        // pageSize. A total of 5 clips stops paging, while once
                                        // the list holds 8 or more, only an empty page does.
                                        if (clips.size() < pageSize) {
                                            hasMoreData = false;
                                        }
                                    } else {
                                        // An empty page ends paging; a response without a clip
                                        // list leaves hasMoreData as it was.
                                        hasMoreData = false;
                                    }
                                    // PageLoadListener activities hear of every response that has
                                    // a clip list, even an empty one.
                                    if (getActivity() instanceof PageLoadListener) {
                                        ((PageLoadListener) getActivity()).onPageLoaded();
                                    }
                                }
                            }

                            // A failure only shows a message; hasMoreData and page stay the same,
                            // so the next scroll to the end asks for the same range again.
                            @Override
                            public void onFailure(ContainerRsp containerRsp) {
                                try {
                                    ObbenoUtils.registerHandler("RecommendationFragment -. failed to get Recommend Videos", handler);
                                } catch (Exception e) {

                                }
                            }
                        }
                );
            } else {
                // Recommended mode uses start unshifted; otherwise it mirrors the container
                // branch, without the analytics report.
                recommendedApi.loadPageRange("recommended", clip.getId(), section, start,
                        limit, new ContainerListener() {
                            @Override
                            public void onSuccess(ContainerRsp containerRsp) {
                                if (containerRsp.getContainer() != null && containerRsp.getContainer().getClip() != null) {
                                    List<Clip> newClips = containerRsp.getContainer().getClip();
                                    if (newClips != null && newClips.size() > 0) {
                                        appendClips(containerRsp);
                                        page++;
                                        if (clips.size() < pageSize) {
                                            hasMoreData = false;
                                        }
                                    } else {
                                        hasMoreData = false;
                                    }
                                    if (getActivity() instanceof PageLoadListener) {
                                        ((PageLoadListener) getActivity()).onPageLoaded();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(ContainerRsp containerRsp) {
                                try {
                                    ObbenoUtils.registerHandler("RecommendationFragment -. failed to get Recommend Videos", handler);
                                } catch (Exception e) {

                                }
                            }
                        }
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logDebugTag(TAG, "doRecommendContainerRequestByPage " + e.getMessage());
        }
    }


    private void appendClips(ContainerRsp containerRsp) {
        // Keeps the response order, dropping a clip if it was seeded from the container or added
        // by an earlier page.
        for (Clip c : containerRsp.getContainer().getClip()) {
            if (!excludedClips.contains(c) && !addedClips.contains(c)) {
                clips.add(c);
                addedClips.add(c);
            }
        }
        // Refreshes the grid even when nothing new was added.
        adapter.notifyDataSetChanged();
    }

    private void reportItemPosition(int index) {
        // Row and column are 1-based; with 2 columns, index 5 gives row 3, column 2.
        int screenRow = index / columnCount + 1;
        int screenCol = index % columnCount + 1;
        ObbenoPrime.getInstance().setScreenSize(screenRow, screenCol);
    }

}
