/*
 * Signs in with a billing expiry one day ahead, starts the app and drives two engineering screens
 * opened by intent. EngineeringScreen saves spinner position 3 as the current profile.
 * EngineeringActivity shows four pager pages, writes the CDN toggle and a minimum bandwidth to
 * shared preferences, and lists six stats lines. It then unsubscribes through the billing API
 * until the user is expired, and signs out, which leaves no stored user and starts SplashActivity.
 * Unsubscribe has to run before sign-out, because it checks the user that sign-out removes.
 */
package com.obbeno.primeapp.engineering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.SplashActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.helpers.SharedPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.DatabaseHelperHolder;
import unnamed.ObbenoUtils;

/** The engineering screens, opened by their intents in the running app: tabs, toggles, stats, unsubscribe, sign-out, HLS profile. */
@RunWith(RobolectricTestRunner.class)
public class EngineeringActivityTest {

    @Test
    public void togglesStatsUnsubscribeSignOutAndProfile() throws Exception {
        // 86400000 ms is 24 hours, so the user starts unexpired and the later isExpired poll can
        // only pass because of the unsubscribe.
        AppStart.signIn("eng@example.com", null).setBillingExpiry(String.valueOf(System.currentTimeMillis() + 86400000L));
        try (AppStart app = AppStart.start()) {
            HomeActivity home = app.home();

            EngineeringScreen profiles = (EngineeringScreen) app.open(new Intent(home, EngineeringScreen.class));
            ((Spinner) profiles.findViewById(R.id.vp_profile_spinner)).setSelection(3);
            profiles.findViewById(R.id.vp_save_btn).performClick();
            // Spinner position 3 and saved status 3 agree here, and the label shows the same
            // number after saving.
            assertEquals(3, ObbenoUtils.getStatus());
            assertEquals("Current Profile : 3", ((TextView) profiles.findViewById(R.id.vp_current_profile)).getText().toString());
            // navButton leaves the profile screen; reach(HomeActivity) then waits for home to be
            // in front before it serves as the next intent's context.
            profiles.navButton.performClick();

            EngineeringActivity engg = (EngineeringActivity) app.open(new Intent(app.reach(HomeActivity.class), EngineeringActivity.class));
            ViewPager pager = (ViewPager) engg.findViewById(R.id.pager);
            assertEquals(4, pager.getAdapter().getCount());
            assertEquals("General", pager.getAdapter().getPageTitle(0));

            engg.findViewById(R.id.use_cdn).performClick();
            // With false as the default, this passes only if the click wrote true.
            assertTrue(SharedPreferenceHelper.getBoolean("use_wapi_cdn", false));
            ((EditText) engg.findViewById(R.id.minimum_bandwidth)).setText("512");
            engg.findViewById(R.id.minimum_bandwidth_button).performClick();
            // The bandwidth is stored as the typed string, and "" is the default when nothing was
            // written.
            assertEquals("512", SharedPreferenceHelper.getString("min_bw", ""));
            ListView stats = (ListView) engg.findViewById(R.id.engg_stats_list);
            assertEquals(6, stats.getAdapter().getCount());
            assertEquals("Remote Auth: not captured", stats.getAdapter().getItem(0));

            engg.findViewById(R.id.billing_unscribe).performClick();
            // Expiry changes only after the unsubscribe request is answered, so it is polled
            // rather than read at once.
            assertTrue(app.runUntil(() -> ObbenoPrime.getInstance().getCurrentUser().isExpired(), AppStart.TIMEOUT_MS));
            assertTrue(app.server.requests().contains("GET /api/billing/unsubscribe"));

            engg.findViewById(R.id.sign_out).performClick();
            assertEquals(0, DatabaseHelperHolder.getInstance().getHelper().getUserDao().countOf());
            // The sign-out click must have started SplashActivity, read from the intents
            // Robolectric recorded for engg.
            assertEquals(SplashActivity.class.getName(), shadowOf(engg).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
