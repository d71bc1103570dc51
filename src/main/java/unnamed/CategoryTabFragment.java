/*
 * Shows one content category as a looping spotlight carousel above a stack of horizontal tile
 * rows, and starts playback, playlist or purchase flows when a tile is tapped. onCreate picks the
 * carousel container, and the fragment retains its instance so the carousel adapter survives
 * activity recreation. populateTabs rebuilds the rows on every resume and whenever HomeActivity
 * calls startIdleCountDown. Row taps and carousel taps arrive through the two onItemClick
 * overloads. playClip stores its clip so that onActivityResult can open it after a purchase.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.autoscrollviewpager.AutoScrollViewPager;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.PlaylistActivity;
import com.obbeno.primeapp.activities.VideoActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.widget.horizontalViewLibrary.widget.HListView;
import com.obbeno.primeapp.xmlmodels.Category;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.obbeno.primeapp.xmlmodels.Container;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryTabFragment extends SherlockFragment implements ClipTileAdapter3.TileClickListener, PagerListener, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, HomeActivity.Callback, com.obbeno.primeapp.widget.horizontalViewLibrary.widget.AdapterView.OnItemClickListener {
    private static final String TAG = CategoryTabFragment.class.getSimpleName();
    private RelativeLayout tabContainer;
    private Activity activity;
    private AutoScrollViewPager coverPager;
    private SpotlightPagerAdapter coverAdapter;
    /**
     * Holds the clip and recommendations from the most recent playClip call. openVideoNewActivity
     * reads them after a successful purchase result.
     */
    private Clip pendingClip;
    private Container pendingContainer;
    /**
     * Left and right carousel padding in pixels for landscape, recomputed by updateCarouselSize
     * before each orientation layout.
     */
    private int sidePadding;
    private RelativeLayout carouselView;
    private ScrollView scrollView;
    private RelativeLayout tabsLayout;
    String defaultItemTag = "obbeno_item_3";
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private DownloadManager downloadManager = DownloadManager.getInstance();
    /**
     * Adapters of the rows currently on screen. They are kept so releaseTileAdapters can remove
     * each one from the download manager's listeners before the rows are rebuilt or the fragment
     * is destroyed.
     */
    private List<ClipTileAdapter3> tileAdapters = new ArrayList<ClipTileAdapter3>();
    Container spotlightContainer = null;
    /**
     * Bound to the looper of the thread that constructs the fragment. showToast posts through it.
     */
    private Handler uiHandler = new Handler();
    private String tabTitle;
    private Category category;

    public CategoryTabFragment() {
    }

    /**
     * category must be set here or restored from saved state, because onCreate and onCreateView
     * dereference it without a null check.
     */
    public CategoryTabFragment(String tabTitle, Category category) {
        this.tabTitle = tabTitle;
        this.category = category;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Registers with HomeActivity so its callbacks, such as startIdleCountDown, reach this
        // fragment. Any other host activity registers nothing.
        if (this.activity instanceof HomeActivity) {
            ((HomeActivity) this.activity).setCallback(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logWarningTag(TAG,"onCreateView:"+category.getTitle());
        View view = inflater.inflate(R.layout.home_tab_fragment_layout, container, false);
        // The layout's root must be a ScrollView. The later scrollTo calls use it to bring the
        // carousel's top edge into view.
        scrollView = (ScrollView) view;
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as coverAdapter across activity recreation, so
        // the carousel adapter is built only once.
        setRetainInstance(true);
        if(savedInstanceState!=null) {
            // A saved category replaces the constructor's. The constructor's value is lost when
            // the system recreates the fragment through the no-argument constructor.
            category = (Category) savedInstanceState.getSerializable("category");
        }
        // Only the first container with a non-empty spotlight feeds the carousel. If no container
        // has one, spotlightContainer stays null and is passed to the adapter as null.
        for(Container container : category.getContainer()) {
            if(!TextUtils.isEmpty(container.getSpotlight())) {
                spotlightContainer = container;
                break;
            }
        }

        if(coverAdapter == null) {
            coverAdapter = new SpotlightPagerAdapter(spotlightContainer,category,getActivity());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes and restyles the carousel for the new orientation, then sets the adapter again
        // so the pages are rebuilt at the new size. The current page is read before setAdapter and
        // restored afterwards with animation.
        scrollView.scrollTo(0, coverPager.getTop());
        updateCarouselSize(newConfig.orientation);
        applyOrientationLayout(newConfig.orientation);
        int currentItem = coverPager.getCurrentItem();

        coverPager.setAdapter(coverAdapter);
        coverPager.setCurrentItem(currentItem,true);

    }

    private void applyOrientationLayout(int orientation) {
        // Portrait clips to padding with no page margin. Landscape turns clipping off, pads both
        // sides by sidePadding and uses a page margin of -10 pixels, so neighbouring pages are
        // drawn in the side padding beside the current page.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            coverPager.setClipToPadding(true);
            coverPager.setPageMargin(0);
            coverPager.setPadding(-12, -12, -12, -12);
        } else {
            coverPager.setClipToPadding(false);
            coverPager.setPageMargin(-10);
            coverPager.setPadding(sidePadding, -12, sidePadding, -12);
        }
        coverPager.requestFocus();
    }

    private void initViews(View view) {
        // Any exception while wiring the carousel is printed and swallowed. A failure partway
        // through leaves the carousel partly set up instead of crashing the screen.
        try {
            int orientation = getResources().getConfiguration().orientation;
            tabContainer = (RelativeLayout) view.findViewById(R.id.tab_container);
            coverPager = (AutoScrollViewPager) view.findViewById(R.id.cover_pager);
            carouselView = (RelativeLayout) view.findViewById(R.id.carousal_view);
            final ImageView scrollLeftButton = (ImageView) view.findViewById(R.id.scroll_left);
            final ImageView scrollRightButton = (ImageView) view.findViewById(R.id.scroll_right);
            scrollLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    coverPager.arrowScroll(View.FOCUS_LEFT);
                }
            });
            scrollRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    coverPager.arrowScroll(View.FOCUS_RIGHT);
                }
            });
            coverPager.setOnPageChangeListener(this);
            coverPager.setAdapter(coverAdapter);
            updateCarouselSize(orientation);
            applyOrientationLayout(orientation);
            // Starts on page 1 rather than 0 because onPageScrollStateChanged treats page 0 and
            // the last page as edges that jump back into the range 1 to count-2.
            coverPager.setCurrentItem(1);
            try {
                // The interval and scroll factor come from the app configuration. Any exception
                // while reading them, such as a missing configuration, falls back to an interval
                // of 3000 and a factor of 5.0.
                coverPager.setInterval(ObbenoPrime.getInstance().getConfiguration().getCarousalInterval());
                coverPager.setAutoScrollDurationFactor(ObbenoPrime.getInstance().getConfiguration().getCarousalScrollFactor());
            } catch (Exception e) {
                coverPager.setInterval(3000);
                coverPager.setAutoScrollDurationFactor(5.0);
            }
            coverPager.startAutoScroll();
            scrollView.scrollTo(0, coverPager.getTop());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateCarouselSize(int orientation) {
        // Sizes the carousel from the screen width. In landscape the height is a quarter of the
        // width; in portrait it is half. sidePadding is a quarter of the width in both cases. For
        // example, a 1280-pixel landscape width gives a carousel 320 pixels high with 320 pixels
        // of side padding, and a 720-pixel portrait width gives height 360. The same params object
        // is applied to both carouselView and coverPager.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float width = outMetrics.widthPixels;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            sidePadding = (int) (width / 4);
            params.height = (int) width / 4;
        } else {
            params.height = (int) width / 2;
            sidePadding = (int) (width / 4);
        }
        carouselView.setLayoutParams(params);
        coverPager.setLayoutParams(params);
    }

    @Override
    public void startIdleCountDown() {
        populateTabs();

    }

    @Override
    public void onPageSelected2(int position) {

    }



    @Override
    public void resetConfiguration() {

    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logDebugTag(TAG,"Inside onResume.............");
        // Rebuilding on every resume reloads the recently watched clips from
        // RecentlyWatchedDatabase each time the fragment comes back.
        populateTabs();
        hideProgress();
        coverPager.startAutoScroll();
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.logDebugTag(TAG,"Inside onPause.............");
        // Auto-scroll is stopped while paused and started again in onResume.
        coverPager.stopAutoScroll();
    }


    private void populateTabs() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The category's own container list is edited in place, so a recently-viewed entry
        // inserted or removed here stays in the category for later calls.
        List<Container> container = category.getContainer();
        tabsLayout = tabContainer;

        RecentlyWatchedDatabase recentlyWatchedDatabase = RecentlyWatchedDatabase.getInstance(getActivity());
        User currentUser = ObbenoPrime.getInstance().getCurrentUser();
        // Guests, and users whose recently-watched count is not showable, lose the first container
        // titled with the recently-viewed string. Everyone else gets a fresh container of recently
        // watched clips at the configured position. It replaces a recently-viewed container
        // already at that index; otherwise it is inserted there. For example, with position 2 and
        // a different container at index 2, the list grows by one and the former index 2 moves to
        // 3.
        if (!recentlyWatchedDatabase.isRecentlyWatchedCountShowable() || "guest".equalsIgnoreCase(currentUser.getUserType())) {
            for(int i = 0; i < container.size(); ++i) {
                if(container.get(i).getTitle().equals(getString(R.string.title_recently_viewed))) {
                    container.remove(i);
                    break;
                }
            }
        } else {
            int position = ObbenoPrime.getInstance().getRecentlyViewedPosition();
            List<Clip> recentlyWathced = recentlyWatchedDatabase.getRecentlyWatched();
            Container recentlyWatchedEntry = new Container();
            recentlyWatchedEntry.setTitle(getString(R.string.title_recently_viewed));
            recentlyWatchedEntry.setClip(recentlyWathced);
            if(container.get(position).getTitle().equals(getString(R.string.title_recently_viewed))) {
                container.set(position,recentlyWatchedEntry);
            } else {
                container.add(position,recentlyWatchedEntry);
            }
        }

        // Old adapters are released and every child after the first is removed before new rows are
        // added, so repeated calls do not stack duplicate rows.
        releaseTileAdapters();
        if(tabsLayout.getChildCount() > 1) {
            tabsLayout.removeViews(1, tabsLayout.getChildCount() - 1);
        }
        int lastId = 0;
        for (int i = 0; i < container.size(); i++) {
            final Container tileContainer = container.get(i);
            // Containers with a spotlight value get no row. The loop index i is still used as the
            // view id and the insertion index.
            if(TextUtils.isEmpty(tileContainer.getSpotlight())) {
                final ClipTileAdapter3 tileAdapter = new ClipTileAdapter3(tileContainer, getActivity(), false);
                tileAdapters.add(tileAdapter);
                if(tileContainer.getTitle().equals(getString(R.string.title_recently_viewed))) {
                    tileAdapter.setProgressVisible(true);
                }
                tileAdapter.setOfflineMode(true);
                View tileView = inflater.inflate(R.layout.tile_horizontal_list, tabsLayout, false);
                // View ids equal the container index, so each later row can be placed below the
                // previous one through lastId.
                tileView.setId(i);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tileView.getLayoutParams();
                if (i == 0) {
                    params.setMargins(10, 10, 10, 10);
                    tileView.setLayoutParams(params);
                }
                final HListView tileList = ((HListView) tileView.findViewById(R.id.horizontal_tile_list));
                tileList.setAdapter(tileAdapter);
                tileList.setOnItemClickListener(this);
                // Gives the adapter a way to find the on-screen view for one of its positions. The
                // provider returns null when that position is scrolled out of view.
                tileAdapter.setViewProvider(new ClipTileAdapter3.ViewProvider() {
                    @Override
                    public View getViewAt(int position) {
                        return getChildAtPosition(tileList, position);
                    }
                });

                TextView tileTitle = ((TextView) tileView.findViewById(R.id.tile_title));
                tileTitle.setText(tileContainer.getTitle());
                // Rows at index 0 or 1 sit below the carousel with a 2-pixel top margin, and later
                // rows sit below the row added last. For example, containers [spotlight, A, B]
                // give A the id 1 below the carousel and B the id 2 below A.
                if (i <= 1) {
                    params.addRule(RelativeLayout.BELOW, carouselView.getId());
                    params.setMargins(0, 2, 0, 0);
                } else
                    params.addRule(RelativeLayout.BELOW, lastId);
                tabsLayout.addView(tileView, i, params);
                lastId = tileView.getId();
                tileAdapter.setClickListener(this);
            }
        }
    }

    private void showProgress() {
        getActivity().setProgressBarIndeterminateVisibility(true);
    }

    private void hideProgress() {
        getActivity().setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onItemClick(com.obbeno.primeapp.widget.horizontalViewLibrary.widget.AdapterView<?> parent, View view, int position, long id) {
        // Handles taps on row tiles. The clip comes from the tapped view's clip_tag. When the
        // network is down, the offline dialog is shown through a cast to HomeActivity.
        showProgress();
        Clip clip = (Clip) view.getTag(R.id.clip_tag);
        String clipTitle = clip.getTitle();
        if (ObbenoPrime.getInstance().isNetworkUnavailable()) {
            ((HomeActivity) getActivity()).showInternetOffDialog();
        } else if ("clip".equals(clip.getType())) {
            // The row index is the position of the row view, which is the list's parent, among
            // tabsLayout's children, or -1 if it is not found. setScreenSize receives 1-based row
            // and item numbers, so row index 2 and item position 0 become (3, 1).
            int containerPosition = -1;
            if(tabsLayout!=null && parent.getParent()!=null) {
                containerPosition = tabsLayout.indexOfChild((View) parent.getParent());
            }
            ObbenoPrime.getInstance().setScreenSize(containerPosition + 1, position + 1);
            Container recommendations = (Container) view.getTag(R.id.clip_recommendations);
            // A fully downloaded clip plays from a .3gp file named by its clip id in the download
            // directory. Any other clip is handed to playClip and from there to BillingManager.
            if (downloadManager.getStatus(clip) == DownloadState.SUCCESSFUL) {
                String localPath = downloadManager.getClipStore().getDownloadDir() + clip.getId() + ".3gp";
                DebugLog.logWarningTag(TAG,"opening local file:"+localPath);
                String pageId = TrackingConstants.HOMEPAGE;
                boolean paidClip = true;
                User user = ObbenoPrime.getInstance().getCurrentUser();
                boolean expired = user.isExpired();
                // A clip counts as paid only when the user is expired and its paid value is
                // "true", in any letter case. A paid clip goes to BillingManager when billing is
                // supported, or to HomeActivity's subscription-expired screen when it is not.
                // Every other downloaded clip opens VideoActivity locked to landscape.
                if (!expired || !clip.getPaid().equalsIgnoreCase("true")) {
                    paidClip = false;
                }
                if(paidClip) {
                    if(ObbenoPrime.getInstance().isBillingSupported()) {
                        BillingManager.getInstance().playDownloadedClip(activity, clip, localPath, pageId);
                    } else {
                        if(activity instanceof HomeActivity) {
                            ((HomeActivity) activity).showSubscriptionExpired();
                        }
                    }
                } else {
                    Intent VideoIntent = new Intent(getActivity(), VideoActivity.class);
                    VideoIntent.putExtra("video_url", localPath);
                    VideoIntent.putExtra("lock_landscape", true);
                    VideoIntent.putExtra("pageid", pageId);
                    VideoIntent.putExtra("clip_title", clipTitle);
                    VideoIntent.putExtra("clip", clip);
                    startActivity(VideoIntent);
                }
            } else {
                playClip(clip, recommendations);
            }
        } else if ("playlist".equals(clip.getType())) {
            int containerPosition = -1;
            if(tabsLayout!=null && parent.getParent()!=null) {
                containerPosition = tabsLayout.indexOfChild((View) parent.getParent());
            }
            ObbenoPrime.getInstance().setScreenSize(containerPosition + 1, position + 1);
            Intent playlistIntent = new Intent(getActivity(), PlaylistActivity.class);
            playlistIntent.putExtra("clip", clip);
            playlistIntent.putExtra("isEpisodic", true);
            // The page id is the category title lower-cased with its spaces removed, so "Top
            // Picks" becomes "toppicks".
            String pageIdStr = category.getTitle().toLowerCase();
            playlistIntent.putExtra("pageid", pageIdStr != null ? pageIdStr.replace(" ", "") : "");
            getActivity().startActivity(playlistIntent);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        handleTileClick(view);
    }

    /**
     * Handles carousel taps. The clip and its recommendations are read from tags on the
     * cover_thumb_id child. A carousel clip is reported as row 1 with its 1-based index in the
     * adapter's clip list, so a clip missing from that list reports 0.
     */
    private void handleTileClick(View view) {
        if (ObbenoPrime.getInstance().isNetworkUnavailable()) {
            ((HomeActivity) getActivity()).showInternetOffDialog();
        } else {
            View imageView = view.findViewById(R.id.cover_thumb_id);
            Clip clip = (Clip) imageView.getTag(R.id.clip_tag);
            if ("clip".equals(clip.getType())) {
                ObbenoPrime.getInstance().setScreenSize(1, coverAdapter.getClips().indexOf(clip) + 1);
                Container recommendations = (Container) imageView.getTag(R.id.clip_recommendations);
                playClip(clip, recommendations);
            } else if ("playlist".equals(clip.getType())) {
                Intent playlistIntent = new Intent(getActivity(), PlaylistActivity.class);
                playlistIntent.putExtra("clip", clip);
                playlistIntent.putExtra("isEpisodic", true);
                String pageIdStr = category.getTitle().toLowerCase();
                playlistIntent.putExtra("pageid", pageIdStr != null ? pageIdStr.replace(" ", "") : "");
                getActivity().startActivity(playlistIntent);
            }
        }
    }

    /**
     * Stores the clip and recommendations so onActivityResult can open VideoNewActivity for them
     * after a purchase. A null clip only shows the progress indicator.
     */
    private void playClip(Clip clip, Container recommendations) {
        showProgress();
        if (clip != null) {
            pendingClip = clip;
            pendingContainer = recommendations;
            BillingManager.getInstance().playClipWithoutCallback(getActivity(), clip, false, recommendations, TrackingConstants.HOMEPAGE);
        }
    }

    /**
     * Converts an adapter position into an index among the list's visible children. For example,
     * first visible position 3, no headers and position 5 give index 2. Positions before the first
     * visible child or past the last one return null.
     */
    private View getChildAtPosition(HListView adapterView, int position) {
        View childView;
        int index = position - (adapterView.getFirstVisiblePosition() - adapterView.getHeaderViewsCount());
        if (index < 0 || index >= adapterView.getChildCount()) {
            childView = null;
        } else {
            DebugLog.logWarningTag(TAG,"wantedChild:"+index+" index:"+position);
            childView = adapterView.getChildAt(index);
        }
        return childView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves category so onCreate can restore it after the fragment is recreated.
        outState.putSerializable("category",category);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("Maren Inside onActivityResult : Request Code : "+requestCode+" : resultCode : "+resultCode);
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        logDebug("Maren Data Signature present : "+(dataSignature != null));
        logDebug("Maren purchase Data present : "+(purchaseData != null));
        try {

            if (resultCode == Activity.RESULT_OK) {
                JSONObject jo = JSONObjectInstrumentation.init(purchaseData);
                String sku = jo.getString("productId");
                showToast("You have bought the " + sku + ". Excellent choice, adventurer!");
                User user = ObbenoPrime.getInstance().getCurrentUser();
                user.setBillingStatus("ACTIVATED");
                try {
                    DatabaseHelperHolder.getInstance().getHelper().getUserDao().createOrUpdate(user);
                    ObbenoPrime.getInstance().setCurrentUser(user);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                openVideoNewActivity();
            }
        }
        catch (JSONException e) {
            showToast("Failed to parse purchase data.");
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseTileAdapters();
    }

    private void releaseTileAdapters() {
        // Removes each row adapter from the shared download manager's listeners, then forgets all
        // of them, so the manager no longer holds adapters whose rows are gone.
        for (ClipTileAdapter3 tileAdapter : tileAdapters) {
            downloadManager.removeListener(tileAdapter);
        }
        tileAdapters.clear();
    }


    private void showToast(String toastMessage) {
        // Messages get a "TabFragment - " prefix and are shown through ToastHelper on uiHandler.
        ToastHelper.show("TabFragment - "+toastMessage, uiHandler);

    }

    private void logDebug(String message) {
        Log.d(TAG,message);
    }

    private void openVideoNewActivity() {
        // Passes pendingClip and pendingContainer as serializable extras named clip and
        // recommendations. Both are null if playClip has not run.
        Intent playClip = new Intent(getActivity(),VideoNewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("clip",pendingClip);
        bundle.putSerializable("recommendations",pendingContainer);
        playClip.putExtras(bundle);

        startActivity(playClip);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int actualPosition = coverPager.getCurrentItem();
        // Jump between the edge pages so the carousel loops endlessly
        if(state == ViewPager.SCROLL_STATE_IDLE) {
            // For example, with count 6, settling on page 0 jumps without animation to page 4, and
            // settling on page 5 jumps to page 1. Only pages 1 to 4 stay in view.
            int count = coverPager.getAdapter().getCount();
            if(actualPosition == 0)  {
                coverPager.setCurrentItem(count - 2, false);
            }else if(actualPosition == count-1){
                coverPager.setCurrentItem(1, false);
            }
        }
    }
    @Override
    public void onDone() {
        // Scrolls the outer ScrollView so the carousel's top edge is at the top of the visible
        // area.
        scrollView.scrollTo(0, coverPager.getTop());
    }

    @Override
    public void onFail(String reason) {

    }
}
