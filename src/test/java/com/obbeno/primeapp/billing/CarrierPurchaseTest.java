package com.obbeno.primeapp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.CGPageActivity;
import com.obbeno.primeapp.activities.InternalCGPageActivity;
import com.obbeno.primeapp.activities.SubscribePageActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.Dialog2;

/**
 * Jobs 3 and 7: carrier purchase (number lookup, subscribe, the carrier's consent page, report) and the billing
 * status polling that follows a pending activation.
 */
@RunWith(RobolectricTestRunner.class)
public class CarrierPurchaseTest extends BillingTestBase {

    /** Subscribe page, package {@code index}, Subscribe, and on through the consent page's confirm link. */
    private Dialog buyByCarrier(int index, Dialog previous) throws Exception {
        tapTile(PAID_CLIP);
        SubscribePageActivity page = reach(SubscribePageActivity.class);
        if (index > 0) {
            android.widget.ListView list = (android.widget.ListView) page.findViewById(R.id.subscribe_payment_list);
            list.getAdapter().getView(index, null, list).findViewById(R.id.radio_button).performClick();
        }
        page.findViewById(R.id.sb_subscribe_now_btn).performClick();
        if (index > 0) {
            reach(InternalCGPageActivity.class).findViewById(R.id.inCgSubscribeNow).performClick();
        }
        CGPageActivity cg = reach(CGPageActivity.class);
        WebView web = (WebView) cg.findViewById(R.id.cgWebView);
        shadowOf(web).getWebViewClient().onLoadResource(web, link(shadowOf(web).getLastLoadedUrl(), "confirm"));
        return nextMessage(previous);
    }

    /** The href of the consent page's link with this id, as the user would tap it. */
    private static String link(String page, String id) throws Exception {
        try (InputStream in = new URL(page).openStream()) {
            Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(m.find());
            return m.group(1);
        }
    }

    @Test
    public void carrierPurchaseStaysLockedUntilPaid() throws Exception {
        Dialog pending = buyByCarrier(0, null);
        assertTrue(message(pending).startsWith("Your request is with your carrier"));
        assertEquals(1, requests("/api/billing/msisdn"));
        assertEquals("ACT_INIT", user().getBillingStatus());
        assertTrue(user().isExpired());
        ((Dialog2) pending).getPositiveButton().performClick();

        billing().markPaid(USER, 30);
        Dialog done = buyByCarrier(0, pending);
        assertTrue(message(done).startsWith("Subscription activated till"));
        assertFalse(user().isExpired());
        ((Dialog2) done).getPositiveButton().performClick();
        assertEquals(PAID_CLIP, ((com.obbeno.primeapp.xmlmodels.Clip) reach(VideoNewActivity.class)
                .getIntent().getSerializableExtra("clip")).getId());
    }

    @Test
    public void confirmationPageShowsTheChosenPackage() throws Exception {
        tapTile(PAID_CLIP);
        SubscribePageActivity page = reach(SubscribePageActivity.class);
        android.widget.ListView list = (android.widget.ListView) page.findViewById(R.id.subscribe_payment_list);
        list.getAdapter().getView(1, null, list).findViewById(R.id.radio_button).performClick();
        page.findViewById(R.id.sb_subscribe_now_btn).performClick();
        InternalCGPageActivity confirm = reach(InternalCGPageActivity.class);
        assertEquals("INR 29 for 7 days from your mobile balance",
                ((TextView) confirm.findViewById(R.id.inCgDescription1)).getText().toString());
        confirm.findViewById(R.id.inCgSubscribeNow).performClick();
        reach(CGPageActivity.class);
        assertEquals(1, requests("/api/billing/subscribe"));
    }

    @Test
    public void pollingAppliesTheActivation() throws Exception {
        buyByCarrier(0, null);
        assertEquals(0, requests("/api/billing/query"));
        billing().markPaid(USER, 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(AppStart.waitFor(() -> "ACTIVATED".equals(user().getBillingStatus()), AppStart.TIMEOUT_MS));
        assertFalse(user().isExpired());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(1, requests("/api/billing/query"));
    }

    @Test
    public void pollingGivesUpAfterTheConfiguredRetries() throws Exception {
        buyByCarrier(0, null);
        for (int minute = 1; minute <= 5; minute++) {
            int before = requests("/api/billing/query");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            AppStart.waitFor(() -> requests("/api/billing/query") > before, minute <= 3 ? AppStart.TIMEOUT_MS : 500);
        }
        assertEquals(3, requests("/api/billing/query"));
        assertEquals("ACT_INIT", user().getBillingStatus());
        assertTrue(user().isExpired());
    }
}
