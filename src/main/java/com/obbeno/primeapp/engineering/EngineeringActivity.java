/*
 * Builds a four-tab engineering screen: a NoSwipeViewPager filled with one fragment per name in
 * tabNames, tied to a PagerSlidingTabStrip. startSessionCounter must run first, since it looks up
 * the pager and tab strip that startIdleCountDown then configures. The fragment list is made once,
 * given to PagerController and to the adapter, and the strip reports page changes to this
 * activity, whose page callbacks do nothing.
 */
package com.obbeno.primeapp.engineering;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.BaseActivity;
import com.obbeno.primeapp.widget.NoSwipeViewPager;
import com.obbeno.primeapp.widget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import unnamed.TitledFragmentAdapter;
import unnamed.EnggStatsFragment;
import unnamed.MyVideosFragment;
import unnamed.PagerController;

public class EngineeringActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private NoSwipeViewPager pager;
    private TitledFragmentAdapter pagerAdapter;
    /**
     * Only the nav button finishes the activity; the title shares this listener, but a tap on it
     * matches no branch.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view != null) {
                if (view.equals(navButton)) {
                    finish();
                }
            }

        }
    };
    /**
     * The adapter pairs these names with fragments by position, so the order here is the tab
     * order.
     */
    String tabNames[] = {"General", "Content", "Streaming", "Dev"};
    private PagerSlidingTabStrip tabStrip;
    private ArrayList<String> pageTitles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engineering_general);
        setupCustomActionBar("Engineering", true);
        navButton.setOnClickListener(backClickListener);
        titleText.setOnClickListener(backClickListener);
        // Portrait is forced only when the lock_portrait resource is true, for example in a
        // resource set chosen for a given screen size.
        if (getResources().getBoolean(R.bool.lock_portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        startSessionCounter();

        startIdleCountDown();

    }


    private void startSessionCounter() {
        pager = (NoSwipeViewPager) findViewById(R.id.pager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);

    }

    private void startIdleCountDown() {
        // The strip must exist before this call, so this runs only after startSessionCounter.
        tabStrip.setClickale(true);
        List<Fragment> fragments  = resetConfiguration();
        PagerController.getInstance().setFragments(fragments);

        pagerAdapter = new TitledFragmentAdapter(getSupportFragmentManager(), tabNames, fragments);

        pager.setAdapter(pagerAdapter);

        // Converts 2 dp to pixels; on a density of 2.0 that is 4 px, used as both the page margin
        // and the indicator height.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);

        // The listener is set before setViewPager so the strip forwards page events to this
        // activity.
        tabStrip.setOnPageChangeListener(this);
        tabStrip.setViewPager(pager);

        int fColor = Color.parseColor("#FF9C00");
        tabStrip.setDividerColor(Color.parseColor("#FF000000"));
        tabStrip.setIndicatorColor(fColor);
        tabStrip.setIndicatorHeight(pageMargin);
        // Five pages per side is more than the three neighbours any of the four tabs has, so all
        // fragments stay alive while switching tabs.
        pager.setOffscreenPageLimit(5);
    }

    /**
     * Adds exactly one fragment for each known name: General gets the stats fragment, and the
     * other three get separate MyVideosFragment instances; a name matching none of the four would
     * give fewer fragments than tab titles.
     */
    private List<Fragment> resetConfiguration() {
        List<Fragment> fragments = new ArrayList<>();
        for (int i = 0; i < tabNames.length; i++) {
            if (tabNames[i].equals("General"))
                fragments.add( new EnggStatsFragment());
            if (tabNames[i].equals("Content")){
                fragments.add( new MyVideosFragment());
            }
            if (tabNames[i].equals("Streaming")){
                fragments.add( new MyVideosFragment());
            }
            if (tabNames[i].equals("Dev")){
                fragments.add( new MyVideosFragment());
            }
        }
        return fragments;

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
