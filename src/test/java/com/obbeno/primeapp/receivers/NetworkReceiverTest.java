package com.obbeno.primeapp.receivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.obbeno.primeapp.AppReset;
import com.obbeno.primeapp.app.ObbenoPrime;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import unnamed.DownloadManager;

/** The connectivity broadcast: with "sync on Wi-Fi only", downloads hold on mobile data and go on over Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {

    @After
    public void tearDown() throws Exception {
        AppReset.databaseHolder();
    }

    @Test
    public void downloadsFollowTheNetwork() throws Exception {
        ObbenoPrime app = ObbenoPrime.getInstance();
        app.getConfiguration().setSyncONWiFi(0); // Wi-Fi only, as Settings stores it
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        connectivityChanged(app);
        assertTrue(downloadsPaused());

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        connectivityChanged(app);
        assertFalse(downloadsPaused());
    }

    private static NetworkInfo network(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    private static void connectivityChanged(ObbenoPrime app) {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean downloadsPaused() throws Exception {
        Field paused = DownloadManager.class.getDeclaredField("downloadsPaused");
        paused.setAccessible(true);
        return paused.getBoolean(null);
    }
}
