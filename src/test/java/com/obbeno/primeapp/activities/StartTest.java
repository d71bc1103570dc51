/*
 * Walks the launcher start through the AppStart harness, which records the name of each activity
 * reached, in order. A first run passes splash and tutorial to home, whose tabs come from the
 * server's home page plus a fixed My Videos tab. A later run skips the tutorial, and losing the
 * network before home leaves only My Videos. The last tests cover the offline prompt, which pins
 * the strip to My Videos, and the idle session timeout measured on the main looper's clock.
 */
package com.obbeno.primeapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.TextView;
import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.widget.PagerSlidingTabStrip;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start from the launcher: splash, tutorial on a first run, home screen with its tabs and drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsTutorialThenHomeWithTabsFromTheHomePage() throws Exception {
        try (AppStart app = AppStart.start()) {
            HomeActivity home = app.home(); // the tutorial of a first run, left with Back

            assertEquals(List.of("SplashActivity", "AppTutorialActivity", "HomeActivity"), app.reached());
            // Home, Movies, TV, Music, Collections from the server's home page, then My Videos
            assertEquals(6, HomeActivity.getPageCount());
            List<String> titles = new ArrayList<>();
            // Only the first five titles come from the home page body; the sixth tab is My Videos.
            for (int i = 0; i < 5; i++) {
                titles.add(home.getHomePage().getBody().getCategories().get(i).getTitle());
            }
            assertEquals(List.of("Home", "Movies", "TV", "Music", "Collections"), titles);
            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) home.findViewById(R.id.tabs);
            // The strip's first child holds one view per tab, six here, so child 2 is TV.
            assertEquals(6, ((ViewGroup) tabs.getChildAt(0)).getChildCount());
            ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
            assertEquals(2, tabs.getSelectedPage());
            // The start also requests this XML file from the server; the assertion only checks
            // that the request was made.
            assertTrue(app.server.requests().contains("GET /vplus_android.xml"));
            // the action bar's text is dark on its light bar
            assertEquals(Color.BLACK, ((TextView) home.findViewById(R.id.filtermenu)).getCurrentTextColor());
            assertNull(home.findViewById(R.id.customActionBar).getBackground()); // no block of its own on the bar
        }
    }

    @Test
    public void laterRunGoesStraightHomeAndTheDrawerOpensItsScreens() throws Exception {
        try (AppStart app = AppStart.start()) {
            User user = new User(); // signed in: About shows who
            user.setUserId("user@example.com");
            ObbenoPrime.getInstance().setCurrentUser(user);
            // Finishing home and waiting until no activity is current ends the first run before
            // the app is launched again.
            app.home().finish();
            app.runUntil(() -> app.current() == null, AppStart.TIMEOUT_MS);

            app.launch(); // the server knows this install now
            HomeActivity home = app.reach(HomeActivity.class);
            List<String> reached = app.reached();
            // Only the last two entries are checked, because the list still holds the first run's
            // screens.
            assertEquals(List.of("SplashActivity", "HomeActivity"), reached.subList(reached.size() - 2, reached.size()));

            AppStart.openDrawerItem(home, "About");
            app.reach(AboutActivity.class);
        }
    }

    @Test
    public void networkDownAtStartGivesOnlyMyVideos() throws Exception {
        try (AppStart app = AppStart.start()) {
            app.launch();
            app.reach(AppTutorialActivity.class);
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // The network is removed while the tutorial is showing, after the server was reached,
            // so home is built offline.
            shadowOf(cm).clearAllNetworks();
            shadowOf(cm).setActiveNetworkInfo(null);
            app.current().onBackPressed();
            HomeActivity home = app.reach(HomeActivity.class);

            assertEquals(1, HomeActivity.getPageCount());
            // Home still counts as ready with a single tab.
            assertTrue(ObbenoPrime.getInstance().isReady());
        }
    }

    @Test
    public void goingOfflineAtTheInternetPromptPinsMyVideos() throws Exception {
        try (AppStart app = AppStart.start()) {
            HomeActivity home = app.home();

            home.showInternetOffDialog(); // as a tab does when a clip needs the network
            ShadowDialog.getLatestDialog().findViewById(R.id.yesTv).performClick();
            AppStart.idle();
            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) home.findViewById(R.id.tabs);
            // Index 5 is the sixth and last tab, My Videos.
            assertEquals(5, tabs.getSelectedPage());
            ViewGroup row = (ViewGroup) tabs.getChildAt(0);
            // The tabs are disabled, so the click below cannot change the page.
            assertFalse(row.getChildAt(0).isEnabled());
            row.getChildAt(0).performClick(); // the strip takes no taps
            assertEquals(5, tabs.getSelectedPage());
            assertTrue(ObbenoPrime.getInstance().isReady());
        }
    }

    @Test
    public void idleTimeoutEndsTheSessionAndComingBackStartsANewOne() throws Exception {
        try (AppStart app = AppStart.start()) {
            app.home();
            String session = ObbenoPrime.getInstance().getSessionId();

            app.background();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(599)); // config appsession.timeout=600
            app.foreground();
            // 599 seconds is under the 600-second timeout, so the same session resumes.
            assertEquals(session, ObbenoPrime.getInstance().getSessionId());

            app.background();
            // 601 seconds passes the timeout, and the install is marked as not new as soon as the
            // session ends, before the app returns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601));
            assertEquals("0", ObbenoPrime.getInstance().getConfiguration().getNewUser());
            app.foreground();
            // Returning after the timeout creates a new session id.
            assertNotEquals(session, ObbenoPrime.getInstance().getSessionId());
        }
    }
}
