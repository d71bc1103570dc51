/*
 * Selects the Google Play package on a paid clip's subscribe page and presses Subscribe. With no
 * purchase set, the store's not-purchased toast shows, nothing is reported and the user stays
 * expired. With a purchase set and the user marked paid on the server, one reportaction request is
 * made and the user ends ACTIVATED from the server's answer.
 */
package com.obbeno.primeapp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.SubscribePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.InAppBillingManager;

/** The Play Store package: the store answers not purchased unless the test set a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PlayStoreTest extends BillingTestBase {

    private void buyPlayPackage() {
        app.tapTile(home, PAID_CLIP);
        SubscribePageActivity page = app.reach(SubscribePageActivity.class);
        ListView list = (ListView) page.findViewById(R.id.subscribe_payment_list);
        // Position 2 is the third package, the Google Play entry.
        list.getAdapter().getView(2, null, list).findViewById(R.id.radio_button).performClick();
        page.findViewById(R.id.sb_subscribe_now_btn).performClick();
    }

    @Test
    public void playStoreAnswersNotPurchased() {
        buyPlayPackage();
        assertEquals("Play Store: subscription not purchased", ShadowToast.getTextOfLatestToast());
        assertEquals(0, requests("/api/billing/reportaction"));
        assertTrue(user().isExpired());
    }

    @Test
    public void purchaseIsReportedAndTheServerDecides() {
        // The store returns this purchase, and markPaid lets the server accept the report.
        InAppBillingManager.getInstance().setPurchase("prime_monthly", "GPA.1234");
        billing().markPaid(USER, 30);
        buyPlayPackage();
        // The report and its reply are handled asynchronously, so the test waits for the user to
        // stop being expired.
        assertTrue(app.runUntil(() -> !user().isExpired(), AppStart.TIMEOUT_MS));
        assertEquals(1, requests("/api/billing/reportaction"));
        assertEquals("ACTIVATED", user().getBillingStatus());
    }
}
