package com.obbeno.primeapp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.SubscribePageActivity;
import com.obbeno.primeapp.app.ObbenoPrime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The subscribe page's rules (its packages and price from a paid clip: PlayGateTest): an empty list offers
 * nothing; from the drawer it opens without a clip.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribePageTest extends BillingTestBase {

    @Test
    public void noPackagesForTheCountryMeansNoBilling() {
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
    public void drawerSubscribeOpensThePageWithoutAClip() {
        AppStart.openDrawerItem(home, "Subscribe");
        SubscribePageActivity page = app.reach(SubscribePageActivity.class);
        assertEquals(3, ((ListView) page.findViewById(R.id.subscribe_payment_list)).getAdapter().getCount());
        assertEquals(1, requests("/api/billing/getpackages"));
    }
}
