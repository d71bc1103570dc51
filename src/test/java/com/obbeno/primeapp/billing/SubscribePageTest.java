package com.obbeno.primeapp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.SubscribePageActivity;
import com.obbeno.primeapp.app.ObbenoPrime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2, the subscribe page: the server's packages and the price point; an empty list offers nothing. */
@RunWith(RobolectricTestRunner.class)
public class SubscribePageTest extends BillingTestBase {

    @Test
    public void showsTheServersPackagesAndPrice() {
        tapTile(PAID_CLIP);
        SubscribePageActivity page = reach(SubscribePageActivity.class);
        assertEquals("INR 99/month", ((TextView) page.findViewById(R.id.pkgTitle)).getText().toString());
        ListView list = (ListView) page.findViewById(R.id.subscribe_payment_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.pkgName)).getText().toString());
        }
        assertEquals(List.of("Demo Mobile: INR 99 for 30 days", "Demo Mobile: INR 29 for 7 days",
                "Google Play: INR 99 per month"), names);
    }

    @Test
    public void noPackagesForTheCountryMeansNoBilling() {
        ObbenoPrime.getInstance().getConfiguration().setccode("US");
        tapTile(PAID_CLIP);
        SubscribePageActivity page = reach(SubscribePageActivity.class);
        page.findViewById(R.id.sb_subscribe_now_btn).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Sorry! Billing options not available"));
        assertEquals(0, requests("/api/billing/subscribe"));
    }

    @Test
    public void drawerSubscribeOpensThePageWithoutAClip() {
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("Subscribe".equals(((Map.Entry<?, ?>) drawer.getAdapter().getItem(i)).getKey())) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, 0);
            }
        }
        SubscribePageActivity page = reach(SubscribePageActivity.class);
        assertEquals(3, ((ListView) page.findViewById(R.id.subscribe_payment_list)).getAdapter().getCount());
        assertEquals(1, requests("/api/billing/getpackages"));
    }
}
