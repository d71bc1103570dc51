package com.obbeno.primeapp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** A subscription tags the push channel "user-subscribed" and tracks the AppsFlyer purchase event. */
@RunWith(RobolectricTestRunner.class)
public class SubscribedTagTest extends BillingTestBase {

    @Test
    public void subscriptionReachesThePushAndAttributionStandIns() {
        UAirship.shared().getPushManager().setTags(new HashSet<String>());
        int purchases = purchases();
        billing().addCoupon("WELCOME7", 7);
        tapTile(PAID_CLIP);
        reach(SubscribePageActivity.class).findViewById(R.id.sb_subscribe_promo_code_btn).performClick();
        Dialog2 promo = (Dialog2) ShadowDialog.getLatestDialog();
        ((EditText) promo.findViewById(R.id.code_to_verify)).setText("WELCOME7");
        promo.getPositiveButton().performClick();
        assertTrue(message(nextMessage(promo)).startsWith("Promo code applied"));

        assertTrue(UAirship.shared().getPushManager().getTags().contains("user-subscribed"));
        assertEquals(purchases + 1, purchases());
        AppsFlyerLib.Event purchase = AppsFlyerLib.getEvents().get(AppsFlyerLib.getEvents().size() - 1);
        assertEquals("vplus_android", purchase.values.get("af_param_2"));
        assertEquals("asha%40mail.example", purchase.values.get("af_param_5"));
    }

    private static int purchases() {
        int n = 0;
        for (AppsFlyerLib.Event e : AppsFlyerLib.getEvents()) {
            n += "af_purchase".equals(e.name) ? 1 : 0;
        }
        return n;
    }
}
