package com.obbeno.primeapp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.SubscribePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.Dialog2;

/** Job 4, promo codes: an empty code is refused on the screen, the server's verdict is applied. */
@RunWith(RobolectricTestRunner.class)
public class PromoCodeTest extends BillingTestBase {

    private Dialog2 promoDialog() {
        tapTile(PAID_CLIP);
        reach(SubscribePageActivity.class).findViewById(R.id.sb_subscribe_promo_code_btn).performClick();
        return (Dialog2) ShadowDialog.getLatestDialog();
    }

    private Dialog enter(Dialog2 promo, String code) {
        ((EditText) promo.findViewById(R.id.code_to_verify)).setText(code);
        promo.getPositiveButton().performClick();
        return nextMessage(promo);
    }

    @Test
    public void wrongCodeIsRefused() {
        Dialog2 promo = promoDialog();
        promo.getPositiveButton().performClick();
        assertEquals("Code looks empty", ((EditText) promo.findViewById(R.id.code_to_verify)).getError().toString());
        assertTrue(promo.isShowing());
        assertEquals(0, requests("/api/coupon/verify"));

        assertEquals("Failed to verify, please confirm the code.", message(enter(promo, "NOSUCHCODE")));
        assertEquals(1, requests("/api/coupon/verify"));
        assertTrue(user().isExpired());
    }

    @Test
    public void codeTheServerKnowsSubscribes() {
        billing().addCoupon("WELCOME7", 7);
        assertTrue(message(enter(promoDialog(), "WELCOME7")).startsWith("Promo code applied"));
        assertFalse(user().isExpired());
        assertEquals("coupon", user().getBillingPartner());
    }
}
