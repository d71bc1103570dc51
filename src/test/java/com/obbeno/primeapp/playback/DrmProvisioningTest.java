/*
 * Checks the DRM path for a subscriber's clip 102. A tap leads to a provisioning request and then
 * to the streaming player with demo mode on. When the provisioning endpoint answers 500, a "Drm
 * failed!" alert shows, demo mode stays off and the player is never reached. Both tests get their
 * subscriber from subscriberHome, which signs up, sets a future billing expiry and only then opens
 * the home screen.
 */
package com.obbeno.primeapp.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.User;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** A subscriber's first DRM ("vmx") clip provisions the device, then plays; a failed provision says so. */
@RunWith(RobolectricTestRunner.class)
public class DrmProvisioningTest {

    @Test
    public void provisionsThenPlays() throws Exception {
        try (AppStart app = AppStart.start()) {
            HomeActivity home = subscriberHome(app);
            app.tapTile(home, "102");
            app.reach(VideoNewActivity.class);
            assertTrue(app.server.requests().contains("GET /api/appsdrm/provision"));
            // Demo mode is on after a successful provision; the failure test asserts that it stays
            // off.
            assertTrue(ObbenoPrime.getInstance().isDemoMode());
        }
    }

    @Test
    public void failedProvisionIsShown() throws Exception {
        try (AppStart app = AppStart.start()) {
            HomeActivity home = subscriberHome(app);
            // Set before the tap, so the very first provisioning request already gets the 500.
            app.server.fail("/api/appsdrm/provision", 500);
            app.tapTile(home, "102");
            assertTrue(app.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing(), AppStart.TIMEOUT_MS));
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Drm failed!", Shadows.shadowOf(shown).getTitle().toString());
            assertFalse(ObbenoPrime.getInstance().isDemoMode());
            assertFalse(app.reached().contains("VideoNewActivity"));
        }
    }

    /** A signed-in user whose subscription runs for another day (as a login reply after paying gives it). */
    private static HomeActivity subscriberHome(AppStart app) throws Exception {
        User user = Playback.signedIn(app, "subscriber@example.com");
        // The expiry is a millisecond timestamp stored as a string: now plus 24*60*60*1000 =
        // 86,400,000 ms, one day ahead.
        user.setBillingExpiry(Long.toString(System.currentTimeMillis() + 24L * 60 * 60 * 1000));
        return Playback.home(app);
    }
}
