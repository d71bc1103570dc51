package com.obbeno.primeapp.billing;

import static org.junit.Assert.assertTrue;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.SignUpActivity;
import com.obbeno.primeapp.activities.SubscribePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The subscribe page's guest rule: a guest signs up first (the config allows no guest purchases). */
@RunWith(RobolectricTestRunner.class)
public class GuestPurchaseTest extends BillingTestBase {

    @Override
    String userType() {
        return "guest";
    }

    @Test
    public void guestSignsUpBeforeBuying() {
        tapTile(PAID_CLIP);
        SubscribePageActivity page = reach(SubscribePageActivity.class);
        page.findViewById(R.id.sb_subscribe_now_btn).performClick();
        assertTrue(reach(SignUpActivity.class).getIntent().getBooleanExtra("IS_PURCHASE_FLOW", false));
        assertTrue(requests("/api/billing/subscribe") + requests("/api/billing/msisdn") == 0);
    }
}
