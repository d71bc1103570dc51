/*
 * Opens the promo dialog from a paid clip's subscribe page. enter types a code, presses the
 * positive button and waits for the next message dialog. An empty code sets an error on the field,
 * keeps the dialog open and sends nothing. An unknown code makes one verify request and shows the
 * failure message. A coupon added to the server's billing area activates the user with partner
 * "coupon", adds a tag to the push channel and adds one af_purchase event.
 */
package com.obbeno.primeapp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.appsflyer.AppsFlyerLib;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.SubscribePageActivity;
import com.urbanairship.UAirship;

import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.Dialog2;

/** Promo codes: an empty code is refused on the screen, the server's verdict is applied (and reaches push and attribution). */
@RunWith(RobolectricTestRunner.class)
public class PromoCodeTest extends BillingTestBase {

    private Dialog2 promoDialog() {
        app.tapTile(home, PAID_CLIP);
        app.reach(SubscribePageActivity.class).findViewById(R.id.sb_subscribe_promo_code_btn).performClick();
        // The promo button's dialog is the latest one shown.
        return (Dialog2) ShadowDialog.getLatestDialog();
    }

    private Dialog enter(Dialog2 promo, String code) {
        ((EditText) promo.findViewById(R.id.code_to_verify)).setText(code);
        promo.getPositiveButton().performClick();
        // Passing the promo dialog keeps nextMessage from returning the promo dialog itself.
        return nextMessage(promo);
    }

    @Test
    public void wrongCodeIsRefused() {
        Dialog2 promo = promoDialog();
        // The field is still empty, so the press fails on the screen with no request.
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
        // Tags are cleared first so the contains check can only pass from this purchase.
        UAirship.shared().getPushManager().setTags(new HashSet<String>());
        // The count is taken first so the check below is relative to events already recorded.
        int purchases = purchases();
        billing().addCoupon("WELCOME7", 7);
        assertTrue(message(enter(promoDialog(), "WELCOME7")).startsWith("Promo code applied"));
        assertFalse(user().isExpired());
        assertEquals("coupon", user().getBillingPartner());
        // the subscription tags the push channel and tracks the AppsFlyer purchase event
        assertTrue(UAirship.shared().getPushManager().getTags().contains("user-subscribed"));
        assertEquals(purchases + 1, purchases());
        // The newest event is taken as the purchase; af_param_5 carries the user id URL-encoded,
        // with "@" as %40.
        AppsFlyerLib.Event purchase = AppsFlyerLib.getEvents().get(AppsFlyerLib.getEvents().size() - 1);
        assertEquals("vplus_android", purchase.values.get("af_param_2"));
        assertEquals("asha%40mail.example", purchase.values.get("af_param_5"));
    }

    /**
     * Counts only events named af_purchase.
     */
    private static int purchases() {
        int n = 0;
        for (AppsFlyerLib.Event e : AppsFlyerLib.getEvents()) {
            n += "af_purchase".equals(e.name) ? 1 : 0;
        }
        return n;
    }
}
