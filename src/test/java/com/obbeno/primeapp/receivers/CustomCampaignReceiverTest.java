/*
 * This test sends the install-referrer broadcast with a URL-encoded referrer and idles the main
 * looper so the receiver runs. It then checks that each campaign value was stored under the app's
 * own key, that the Google Analytics receiver got the raw referrer, and that the common info
 * string carries the campaign.
 */
package com.obbeno.primeapp.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.obbeno.primeapp.AppReset;
import com.obbeno.primeapp.app.ObbenoPrime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ObbenoUtils;

/** Play's install-referrer broadcast: the campaign values are kept for sign-up and analytics, and GA gets the referrer. */
@RunWith(RobolectricTestRunner.class)
public class CustomCampaignReceiverTest {

    @After
    public void tearDown() throws Exception {
        // Clears the stored campaign values and other singletons before the next test.
        AppReset.singletons();
    }

    @Test
    public void storesCampaignValuesAndForwardsReferrer() {
        ObbenoPrime app = ObbenoPrime.getInstance();
        // Decoding %3D to '=' and %26 to '&' gives
        // utm_source=newsletter&utm_campaign=spring&utm_medium=email&ref_frnd=u77.
        String referrer = "utm_source%3Dnewsletter%26utm_campaign%3Dspring%26utm_medium%3Demail%26ref_frnd%3Du77";
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();

        // Each utm_ key is stored under an app_ key, e.g. utm_source under app_source, while
        // ref_frnd keeps its own name.
        assertEquals("newsletter", app.getCampaignParam("app_source"));
        assertEquals("spring", app.getCampaignParam("app_campaign"));
        assertEquals("email", app.getCampaignParam("app_medium"));
        assertEquals("u77", app.getCampaignParam("ref_frnd"));
        // The GA receiver must get the referrer unchanged, still encoded.
        assertEquals(referrer, CampaignTrackingReceiver.getLastReferrer());
        // analytics and API calls carry the campaign
        assertEquals(true, ObbenoUtils.buildCommonInfo().contains(":campaign:spring"));
    }
}
