/*
 * Hosts a three-page pager of saved movies, TV shows and songs, and runs a one-time clip database
 * migration. When the app reports DB version 1, onCreate or onResume starts ClipMigrator with this
 * fragment as its listener. Progress is logged, and on completion onError either rebuilds the
 * fragment list to refresh the banner or offers a restart that relaunches the splash screen
 * through AlarmManager and exits the process. onViewCreated finds the pager, tab strip and banner,
 * then setupTabs builds the child fragments, styles the strip and reports page changes to
 * AnalyticsTracker. As HomeActivity's callback, onFail switches to a page by category name.
 */
package unnamed;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.SplashActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.widget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class MyVideosTabFragment extends SherlockFragment implements ViewPager.OnPageChangeListener, CountListener, HomeActivity.Callback {

    @Override
    public void onProgress(int state, int count, int total) {
        // Progress is only logged; the banner shown by buildFragmentList is the only visible sign
        // of migration.
        DebugLog.logInfo("db Record Migrated, state: " + state + " migrated: " + count + "/" + total);
    }

    /**
     * Called when migration ends. It clears the flag and, when it completed (state 1), sets the DB
     * version to -1, so the ==1 checks in onCreate and onResume never start migration again.
     */
    @Override
    public void onError(int state, int count, Throwable t) {
        // Once the fragment is detached getActivity() returns null, and the resulting exception is
        // caught below, so neither UI update happens then.
        try {
            DebugLog.logInfo("db Record Migration Completed, state: " + state + " total: " + count + " error: " + t);
            migrating = false;
            if (state == 1) {
                ObbenoPrime.getInstance().setDbVersion(-1);
            }
            // When nothing was migrated or migration failed, only the list is rebuilt, which hides
            // the banner. Otherwise the user is told a restart is needed.
            if(count < 1 || state != 1) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buildFragmentList();
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessage("Information", "Your videos migrated successfully, application needs to be restarted. Thank you.");
                    }
                });
            }

        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    private void restartApp() {
        try {
            Intent mStartActivity = new Intent(ObbenoPrime.getInstance().getBaseContext(), SplashActivity.class);
            // Request code for the relaunch PendingIntent; FLAG_CANCEL_CURRENT cancels any earlier
            // one with the same code before the new one is created.
            int mPendingIntentId = 123456;
            PendingIntent mPendingIntent = PendingIntent.getActivity(ObbenoPrime.getInstance().getBaseContext(), mPendingIntentId, mStartActivity,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager)ObbenoPrime.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
            // The RTC alarm fires 100 ms from now and starts SplashActivity after System.exit has
            // ended this process.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showMessage(String title, String message) {
        // Falls back to "Hey!" when StringUtils.isEmpty reports the title empty; the button is
        // labelled Ok.
        String t = StringUtils.isEmpty(title) ? "Hey!" : title;
        Dialog2.DialogBuilder dialogBuilder = new Dialog2.DialogBuilder(getSherlockActivity(), t, "Ok");
        dialogBuilder.setAutoDismiss(true);
        dialogBuilder.setTextAlignment(DialogTheme.Alignment.LEFT);
        dialogBuilder.setHeaderColor(ObbenoPrime.getInstance().getBaseContext().getResources().getColor(R.color.obbeno_base_color_dark));
        messageDialog = dialogBuilder.build();
        LayoutInflater adbInflater = LayoutInflater.from(getSherlockActivity());
        View eulaLayout = adbInflater.inflate(R.layout.layout_user_message, null);
        messageDialog.setContentView(eulaLayout);
        // Neither back nor a tap outside closes the dialog, so the user can leave it only through
        // Ok, whose positive callback restarts the app.
        messageDialog.setCanceledOnTouchOutside(false);
        messageDialog.setCancelable(false);
        messageDialog.setCallback(new Dialog2.DialogCallback() {

            @Override
            public boolean onNegativeClick() {
                return true;
            }

            @Override
            public boolean onPositiveClick() {
                restartApp();
                return true;
            }
        });
        // messageDialog is rebuilt on every call, so this check applies to the new dialog only.
        if (!messageDialog.isShowing()) {
            messageDialog.show();
        }
        // The text is set after show, on the view from layout_user_message; if that view is not
        // found, the dialog shows no message.
        TextView userMessageTxt = (TextView) messageDialog.findViewById(R.id.userMessageText);
        if (userMessageTxt != null) {
            userMessageTxt.setText(message);
        }
    }

    @Override
    public void onPageScrolled(int pageNumber, float percentScroll, int dist) {
        DebugLog.logWarningTag("DB", "my videos page-scrolled..");
    }

    @Override
    public void onPageSelected(int pageNumber) {
        DebugLog.logWarningTag("DB", "my videos page-selected..");
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        DebugLog.logWarningTag("DB", "my videos page-scroll-state-changed..");
    }

    @Override
    public void onDone() {
        // Only logs the strip's selected page.
        DebugLog.logWarningTag("DB", "my videos on-tab-selected, pos: " + tabStrip.getSelectedPage());
    }

    @Override
    public void onFail(String tab) {
        DebugLog.logWarningTag("DB", "my videos on-done-selected, cat: " + tab);
        final String category = tab;
        // Posted to the UI thread because it changes tab selection.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Selects home tab 5 first, then matches the category case-insensitively to a
                    // pager page in categories order: movies 0, TV shows 1, songs 2. An unknown
                    // category changes only the home tab.
                    HomeActivity.homeTabs.setSelectedPage(5);
                    if (ContentType.MOVIES.equalsIgnoreCase(category)) {
                        tabStrip.setSelectedPage(0);
                        try {
                            // A failure in analytics reporting is ignored, so it cannot undo the
                            // page switch.
                            AnalyticsTracker.getInstance().reportPageView(TrackingConstants.SAVED_MOVIES, TrackingConstants.MOVIES, TrackingConstants.DEFAULT_ALT, null, null, -1, 0, 0);
                        } catch (Exception ex) {
                        }
                    } else if (ContentType.TV_SHOWS.equalsIgnoreCase(category)) {
                        tabStrip.setSelectedPage(1);
                        try {
                            AnalyticsTracker.getInstance().reportPageView(TrackingConstants.SAVED_TV_SHOWS, TrackingConstants.TV_SHOWS, TrackingConstants.DEFAULT_ALT, null, null, -1, 0, 0);
                        } catch (Exception ex) {
                        }
                    } else if (ContentType.SONGS.equalsIgnoreCase(category)) {
                        tabStrip.setSelectedPage(2);
                        try {
                            AnalyticsTracker.getInstance().reportPageView(TrackingConstants.SAVED_SONGS, TrackingConstants.SONGS, TrackingConstants.DEFAULT_ALT, null, null, -1, 0, 0);
                        } catch (Exception ex) {
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    ViewPager viewPager;
    PagerSlidingTabStrip tabStrip;
    TitledFragmentPagerAdapter tabAdapter;
    /**
     * Tab titles in page order; buildFragmentList matches each against the adapter's page keys to
     * pick the fragment class.
     */
    String categories[] = new String[] { ContentType.MOVIES_LABEL, ContentType.TV_SHOWS_LABEL, ContentType.SONGS_LABEL };
    /**
     * Previous page id, sent as the referrer with each page view and then replaced by the new
     * page.
     */
    private String lastPageId;
    Dialog2 messageDialog;
    int indicatorColor;
    private LinearLayout tabsContainer;
    private LinearLayout migratingBanner;
    
    /**
     * Per-instance flag: true from starting ClipMigrator until onError; it drives the banner's
     * visibility.
     */
    private boolean migrating;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logWarningTag("DB", "my videos created..");
        // On first display both onCreate and onResume run this check, and the flag stops the
        // second one from starting another migration.
        if (!migrating && ObbenoPrime.getInstance().getDbVersion() == 1) {
            migrating = true;
            ClipMigrator.getInstance(this).start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logWarningTag("DB", "my videos resumed..");
        if (!migrating && ObbenoPrime.getInstance().getDbVersion() == 1) {
            migrating = true;
            ClipMigrator.getInstance(this).start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logWarningTag("DB", "my videos on-create-view..");
        return inflater.inflate(R.layout.myvideos_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        // Must be found before setupTabs, because buildFragmentList sets its visibility.
        migratingBanner =(LinearLayout) view.findViewById(R.id.db_migrating_txt);
        setupTabs();
        DebugLog.logWarningTag("DB", "my videos on-view-created..");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a HomeActivity host gets this fragment as its callback; any other host never calls
        // onDone or onFail.
        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).setCallback(this);
        }
        DebugLog.logWarningTag("DB", "my videos on-attach..");
    }

    private void setupTabs() {
        DebugLog.logWarningTag("DB", "init tabs");
        tabStrip.setClickale(true);
        // The fragment list and the titles go to the adapter together, so page i shows the
        // fragment built for categories[i].
        List<Fragment> l = buildFragmentList();
        tabAdapter = new TitledFragmentPagerAdapter(getChildFragmentManager(), categories, l);

        viewPager.setAdapter(tabAdapter);

        // Converts 2 dp to pixels for the indicator; on a screen with density 3.0 this is 6 px,
        // truncated by the cast.
        final int underlineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        tabStrip.setViewPager(viewPager);
        indicatorColor = Color.parseColor("#FF9C00");
        tabStrip.setDividerColor(getResources().getColor(R.color.grey));
        tabStrip.setIndicatorColor(indicatorColor);
        tabStrip.setBackgroundColor(getResources().getColor(R.color.grey));
        tabStrip.setIndicatorHeight(underlineHeight);
        // Page 0 is shown first, so the first page view uses movies as its referrer.
        lastPageId = TrackingConstants.SAVED_MOVIES;
        // Runs after setViewPager and reads the strip's first child as the row of tab views, which
        // onPageSelected then reuses.
        updateTabColors();
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pos) {
                // Re-applies the strip's own text color, after which the loop colors only the
                // selected tab orange.
                tabStrip.setTextColor(tabStrip.getTextColor());
                if (pos == 0) {
                    try {
                        // If reporting throws, lastPageId is not updated, so the next report names
                        // the older page as referrer.
                        AnalyticsTracker.getInstance().reportPageView(TrackingConstants.SAVED_MOVIES, lastPageId, TrackingConstants.DEFAULT_ALT, null, null, -1, 0, 0);
                        lastPageId = TrackingConstants.SAVED_MOVIES;
                    } catch (Exception ex) {
                    }
                } else if (pos == 1) {
                    try {
                        AnalyticsTracker.getInstance().reportPageView(TrackingConstants.SAVED_TV_SHOWS, lastPageId, TrackingConstants.DEFAULT_ALT, null, null, -1, 0, 0);
                        lastPageId = TrackingConstants.SAVED_TV_SHOWS;
                    } catch (Exception ex) {
                    }
                } else if (pos == 2) {
                    try {
                        AnalyticsTracker.getInstance().reportPageView(TrackingConstants.SAVED_SONGS, lastPageId, TrackingConstants.DEFAULT_ALT, null, null, -1, 0, 0);
                        lastPageId = TrackingConstants.SAVED_SONGS;
                    } catch (Exception ex) {
                    }
                }

                // Each child of tabsContainer is assumed to be a TextView; i matches the page
                // index.
                for (int i = 0; i < tabsContainer.getChildCount(); i++) {
                    TextView tv = (TextView) tabsContainer.getChildAt(i);
                    if (i == pos) {
                        tv.setTextColor(getResources().getColor(R.color.orange));
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // With three pages, a limit of 3 keeps all three child fragments alive while switching
        // tabs.
        viewPager.setOffscreenPageLimit(3);
    }

    public void updateTabColors() {
        // Cached for onPageSelected, which recolors tabs through it.
        tabsContainer = (LinearLayout) tabStrip.getChildAt(0);
        tabStrip.setTextColor(tabStrip.getTextColor());
        TextView tabOne = (TextView) tabsContainer.getChildAt(0);
        tabOne.setTextColor(getResources().getColor(R.color.orange));
    }

    private List<android.support.v4.app.Fragment> buildFragmentList() {
        DebugLog.logWarningTag("DB", "init fragment list");
        // The banner shows whenever migration is running, so calling this from onError after the
        // flag is cleared hides it.
        if(migrating) {
            migratingBanner.setVisibility(View.VISIBLE);
        } else {
            migratingBanner.setVisibility(View.GONE);
        }
        List<android.support.v4.app.Fragment> fragments = new ArrayList<android.support.v4.app.Fragment>();
        // A label matching none of the three page keys adds no fragment, so the list can end up
        // shorter than categories.
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].equals(TitledFragmentPagerAdapter.PAGE_KEY_MOVIES)) {
                fragments.add(new MyVideosFragment());
            } else if (categories[i].equals(TitledFragmentPagerAdapter.PAGE_KEY_TV_SHOWS)) {
                fragments.add(new DownloadedVideosFragment());
            } else if (categories[i].equals(TitledFragmentPagerAdapter.PAGE_KEY_SONGS)) {
                fragments.add(new MyVideosSecondaryFragment());
            }
        }
        return fragments;
    }
    
}
