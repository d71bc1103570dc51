/*
 * Checks three routes into the subscribe page and what each shows. With country code US no
 * packages come back, and Subscribe shows a billing-unavailable alert without a subscribe request.
 * When the server's package file names a redirect page, the paid tile opens the package error page
 * on that URL and title instead. From the drawer, with no clip, the page still loads its three
 * packages in one request.
 */
package com.obbeno.primeapp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.BillingPackageErrorActivity;
import com.obbeno.primeapp.activities.SubscribePageActivity;
import com.obbeno.primeapp.app.ObbenoPrime;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The subscribe page's rules (its packages and price from a paid clip: PlayGateTest): an empty list offers
 * nothing; a redirect page named in the data opens instead; from the drawer it opens without a clip.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribePageTest extends BillingTestBase {

    @Test
    public void noPackagesForTheCountryMeansNoBilling() {
        // The configuration's country code is changed on the running app, so the package lookup
        // for the paid tile uses US.
        ObbenoPrime.getInstance().getConfiguration().setccode("US");
        app.tapTile(home, PAID_CLIP);
        SubscribePageActivity page = app.reach(SubscribePageActivity.class);
        page.findViewById(R.id.sb_subscribe_now_btn).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Sorry! Billing options not available"));
        assertEquals(0, requests("/api/billing/subscribe"));
    }

    @Test
    public void redirectPageInTheDataOpensInsteadOfThePackages() throws Exception {
        // The server's package file is edited in place and restored in finally, so later tests
        // read the original data.
        Path file = app.server.data().file("billing/packages.xml");
        String xml = Files.readString(file);
        // The attributes are inserted after "<billing "; if the file's tag text differed, nothing
        // would change and the reach below would fail.
        Files.writeString(file, xml.replace("<billing ", "<billing redirectpage=\"https://apphost.example/pages/faq.html\" redirecttitle=\"Not here yet\" "));
        try {
            app.tapTile(home, PAID_CLIP);
            BillingPackageErrorActivity page = reach(BillingPackageErrorActivity.class);
            // The title is read from the activity's field directly, and the URL from what the
            // WebView last loaded.
            assertEquals("Not here yet", page.titleText.getText().toString());
            assertEquals("https://apphost.example/pages/faq.html",
                    shadowOf((WebView) page.findViewById(R.id.bErrorWebView)).getLastLoadedUrl());
        } finally {
            Files.writeString(file, xml);
        }
    }

    @Test
    public void drawerSubscribeOpensThePageWithoutAClip() {
        // Opening from the drawer carries no clip, yet the page makes one getpackages request and
        // lists all three packages.
        AppStart.openDrawerItem(home, "Subscribe");
        SubscribePageActivity page = app.reach(SubscribePageActivity.class);
        assertEquals(3, ((ListView) page.findViewById(R.id.subscribe_payment_list)).getAdapter().getCount());
        assertEquals(1, requests("/api/billing/getpackages"));
    }
}
