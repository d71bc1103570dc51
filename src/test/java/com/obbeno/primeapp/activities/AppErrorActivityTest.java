/*
 * Forces server failures through the harness's fake server and checks that startup lands on the
 * error screen instead of home. One test retries once and then goes offline; the other shows that
 * a 204 reply to the time request also counts as a failure.
 */
package com.obbeno.primeapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A start whose config request fails shows the error screen: Try again starts over; Launch offline opens My Videos. */
@RunWith(RobolectricTestRunner.class)
public class AppErrorActivityTest {

    @Test
    public void failedStartRetriesThenLaunchesOffline() throws Exception {
        User user = new User();
        user.setUserName("asha");
        ObbenoPrime.getInstance().setCurrentUser(user);
        try (AppStart app = AppStart.start()) {
            // The fault is registered before launch, so every config request in this test, the
            // retry included, gets a 500.
            app.server.fail("/api/apps/", 500);
            app.launch();
            app.reach(AppErrorActivity.class).findViewById(R.id.try_again).performClick();
            AppErrorActivity error = app.reach(AppErrorActivity.class);
            // Try again restarts from the splash, which fails the same way, so the splash appears
            // twice in the reached list.
            assertEquals(2, app.reached().stream().filter("SplashActivity"::equals).count());

            error.findViewById(R.id.launch_offline).performClick();
            HomeActivity home = app.reach(HomeActivity.class);
            assertTrue(ObbenoPrime.getInstance().isNetworkUnavailable());
            assertEquals(1, HomeActivity.getPageCount()); // My Videos only
            // Offline mode has no home page body to build tabs from.
            assertNull(home.getHomePage().getBody());
        }
    }

    @Test
    public void timeReplyWithNoContentShowsTheErrorScreen() throws Exception {
        try (AppStart app = AppStart.start()) {
            app.server.fail("/api/exttime", 204);
            app.launch();
            app.reach(AppErrorActivity.class);
        }
    }
}
