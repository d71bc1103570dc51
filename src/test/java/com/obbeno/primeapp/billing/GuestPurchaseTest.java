/*
 * Signs in as a guest instead of the base class's e-mail user. It checks that Subscribe on a paid
 * clip's page goes to sign-up, flagged as a purchase flow, with no subscribe or number-lookup
 * request sent.
 */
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
        // startApp in the base class passes this type to signIn, so the user is a guest from the
        // start.
        return "guest";
    }

    @Test
    public void guestSignsUpBeforeBuying() {
        app.tapTile(home, PAID_CLIP);
        SubscribePageActivity page = app.reach(SubscribePageActivity.class);
        page.findViewById(R.id.sb_subscribe_now_btn).performClick();
        assertTrue(app.reach(SignUpActivity.class).getIntent().getBooleanExtra("IS_PURCHASE_FLOW", false));
        // Both counts must be zero: a guest triggers neither request before signing up.
        assertTrue(requests("/api/billing/subscribe") + requests("/api/billing/msisdn") == 0);
    }
}
