/*
 * Checks that a download requested while the device is on mobile data stays queued and fetches no
 * media, then completes once the connectivity broadcast reports Wi-Fi. Playback.home turns Wi-Fi
 * on, so mobile data is set only after the home screen is reached.
 */
package com.obbeno.primeapp.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.xmlmodels.Clip;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.DownloadManager;
import unnamed.DownloadState;

/** Downloads wait off Wi-Fi (the default "Wi-Fi only" rule) and start when the network broadcast says Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRestartTest {

    @Test
    public void queuedOnMobileDataStartsOnWifi() throws Exception {
        try (AppStart app = AppStart.start()) {
            Playback.signedIn(app, "viewer@example.com");
            HomeActivity home = Playback.home(app);
            // Set after Playback.home, which sets Wi-Fi itself, so that mobile data is the active
            // network when the download is requested.
            AppStart.network(ConnectivityManager.TYPE_MOBILE, true);
            Clip song = Playback.download(app, home, "302");
            assertTrue(Playback.reaches(app, song, DownloadState.QUEUED));
            // The condition never holds, so the app simply runs for the full 1000 ms, which gives
            // a queued download time to start if it would.
            app.runUntil(() -> false, 1000);
            assertEquals(DownloadState.QUEUED, DownloadManager.getInstance().getStatus(song));
            // The full request log is the failure message, so any media request for clip 302 that
            // slipped through is shown.
            assertFalse(app.server.requests().toString(), app.server.requests().stream().anyMatch(r -> r.startsWith("GET /media/302/")));

            AppStart.network(ConnectivityManager.TYPE_WIFI, true);
            // The broadcast is sent explicitly after the state change because it, and not the
            // state alone, is what the class comment names as the trigger.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            assertTrue(Playback.reaches(app, song, DownloadState.SUCCESSFUL));
        }
    }
}
