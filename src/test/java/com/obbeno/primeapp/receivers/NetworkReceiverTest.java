/*
 * This test sets the sync preference and the active network, then sends the connectivity broadcast
 * and reads the download manager's private pause flag. The network state has to be set before each
 * broadcast, because the receiver acts on whatever network is current when it runs. The test first
 * checks that downloads pause on mobile data, then that they resume once the network switches to
 * Wi-Fi.
 */
package com.obbeno.primeapp.receivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.obbeno.primeapp.AppReset;
import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.app.ObbenoPrime;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.DownloadManager;

/** The connectivity broadcast: with "sync on Wi-Fi only", downloads hold on mobile data and go on over Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {

    @After
    public void tearDown() throws Exception {
        // Resets singletons, including the stored configuration, so that the Wi-Fi-only setting
        // does not carry into other tests.
        AppReset.singletons();
    }

    @Test
    public void downloadsFollowTheNetwork() throws Exception {
        ObbenoPrime app = ObbenoPrime.getInstance();
        app.getConfiguration().setSyncONWiFi(0); // Wi-Fi only, as Settings stores it
        AppStart.network(ConnectivityManager.TYPE_MOBILE, true);
        // The pause flag is read only after this returns, because the receiver runs during the
        // looper idle.
        connectivityChanged(app);
        assertTrue(downloadsPaused());

        AppStart.network(ConnectivityManager.TYPE_WIFI, true);
        connectivityChanged(app);
        assertFalse(downloadsPaused());
    }

    private static void connectivityChanged(ObbenoPrime app) {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast before the caller checks the flag.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean downloadsPaused() throws Exception {
        // The flag is private and static: reflection makes it readable, and getBoolean(null) works
        // because a static field needs no instance.
        Field paused = DownloadManager.class.getDeclaredField("downloadsPaused");
        paused.setAccessible(true);
        return paused.getBoolean(null);
    }
}
