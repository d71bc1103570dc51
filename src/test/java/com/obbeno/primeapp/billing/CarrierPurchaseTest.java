/*
 * Drives a carrier purchase from a paid tile through the subscribe page and the carrier's consent
 * web page, then checks the server's request counts and the user's billing state. buyByCarrier
 * does the tapping, and link finds a link on the loaded consent page. The billing area's markPaid
 * decides whether a purchase ends pending or activated. The polling tests move the main looper's
 * clock by whole minutes and read the poller's private handler and query by reflection, to know
 * when the next query is queued before the clock is moved.
 */
package com.obbeno.primeapp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Handler;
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
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.BillingStatusPoller;
import unnamed.Dialog2;

/**
 * Jobs 3 and 7: carrier purchase (number lookup, subscribe, the carrier's consent page, report) and the billing
 * status polling that follows a pending activation.
 */
@RunWith(RobolectricTestRunner.class)
public class CarrierPurchaseTest extends BillingTestBase {

    /** Subscribe page, the first package, Subscribe, and on through the consent page's confirm link. */
    private Dialog buyByCarrier(Dialog previous) throws Exception {
        app.tapTile(home, PAID_CLIP);
        app.reach(SubscribePageActivity.class).findViewById(R.id.sb_subscribe_now_btn).performClick();
        CGPageActivity cg = app.reach(CGPageActivity.class);
        WebView web = (WebView) cg.findViewById(R.id.cgWebView);
        // The confirm tap reaches the WebView's client as a loaded resource carrying the link's
        // href, which is read from the page the WebView last loaded.
        shadowOf(web).getWebViewClient().onLoadResource(web, link(shadowOf(web).getLastLoadedUrl(), "confirm"));
        // Passing the earlier dialog keeps nextMessage from returning a message left on screen by
        // a previous purchase.
        return nextMessage(previous);
    }

    /** The href of the consent page's link with this id, as the user would tap it. */
    private static String link(String page, String id) throws Exception {
        try (InputStream in = new URL(page).openStream()) {
            // The pattern needs id before href, both in double quotes, and group 1 is the href; a
            // page that orders or quotes them otherwise fails the find assertion.
            Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(m.find());
            return m.group(1);
        }
    }

    @Test
    public void carrierPurchaseStaysLockedUntilPaid() throws Exception {
        // Before the server marks the user paid, the carrier leaves the request pending: there is
        // one number lookup, status ACT_INIT, and the clip stays locked.
        Dialog pending = buyByCarrier(null);
        assertTrue(message(pending).startsWith("Your request is with your carrier"));
        assertEquals(1, requests("/api/billing/msisdn"));
        assertEquals("ACT_INIT", user().getBillingStatus());
        assertTrue(user().isExpired());
        ((Dialog2) pending).getPositiveButton().performClick();

        // With the user marked paid on the server, the same flow ends in activation; pending is
        // passed so that message is not picked up again.
        billing().markPaid(USER, 30);
        Dialog done = buyByCarrier(pending);
        assertTrue(message(done).startsWith("Subscription activated till"));
        assertFalse(user().isExpired());
        ((Dialog2) done).getPositiveButton().performClick();
        // Dismissing the activation message opens the player on the paid clip, so the gate now
        // lets it through.
        assertEquals(PAID_CLIP, ((com.obbeno.primeapp.xmlmodels.Clip) app.reach(VideoNewActivity.class)
                .getIntent().getSerializableExtra("clip")).getId());
    }

    @Test
    public void confirmationPageShowsTheChosenPackage() throws Exception {
        app.tapTile(home, PAID_CLIP);
        SubscribePageActivity page = app.reach(SubscribePageActivity.class);
        android.widget.ListView list = (android.widget.ListView) page.findViewById(R.id.subscribe_payment_list);
        // Position 1 is the second package in the adapter, the "INR 29 for 7 days" one, so the
        // confirmation page must show that package's price and period.
        list.getAdapter().getView(1, null, list).findViewById(R.id.radio_button).performClick();
        page.findViewById(R.id.sb_subscribe_now_btn).performClick();
        InternalCGPageActivity confirm = app.reach(InternalCGPageActivity.class);
        assertEquals("INR 29 for 7 days from your mobile balance",
                ((TextView) confirm.findViewById(R.id.inCgDescription1)).getText().toString());
        confirm.findViewById(R.id.inCgSubscribeNow).performClick();
        app.reach(CGPageActivity.class);
        // By the time the consent page opens, exactly one subscribe request has gone out, sent
        // from the confirmation page's button.
        assertEquals(1, requests("/api/billing/subscribe"));
    }

    @Test
    public void pollingAppliesTheActivation() throws Exception {
        buyByCarrier(null);
        // Polling does not query until the looper's clock moves.
        assertEquals(0, requests("/api/billing/query"));
        billing().markPaid(USER, 30);
        // idleFor runs main-looper tasks due within one minute, which lets the first query out;
        // the server now answers paid, so the user becomes ACTIVATED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(AppStart.waitFor(() -> "ACTIVATED".equals(user().getBillingStatus()), AppStart.TIMEOUT_MS));
        assertFalse(user().isExpired());
        // Five more minutes bring no second query, so the poller stops after an activation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(1, requests("/api/billing/query"));
    }

    @Test
    public void pollingGivesUpAfterTheConfiguredRetries() throws Exception {
        buyByCarrier(null);
        for (int minute = 1; minute <= 5; minute++) {
            int before = requests("/api/billing/query");
            if (minute <= 3) { // a query's reply schedules the next one, a minute from when it is handled
                // idleFor runs only tasks already posted, so the test waits for the reply to queue
                // the next query before moving the clock.
                assertTrue(AppStart.waitFor(CarrierPurchaseTest::queryScheduled, AppStart.TIMEOUT_MS));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            // For minutes 4 and 5 no query is expected, so the wait is cut to 500 ms and its
            // result is ignored; the count below is what proves polling stopped.
            AppStart.waitFor(() -> requests("/api/billing/query") > before, minute <= 3 ? AppStart.TIMEOUT_MS : 500);
        }
        // Three queries, all answered unpaid, leave the user ACT_INIT and expired.
        assertEquals(3, requests("/api/billing/query"));
        assertEquals("ACT_INIT", user().getBillingStatus());
        assertTrue(user().isExpired());
    }

    /** The poller's next query waits on the main looper. */
    private static boolean queryScheduled() {
        try {
            // The fields are read by their private names; renaming either makes this helper throw
            // an AssertionError.
            Field handler = BillingStatusPoller.class.getDeclaredField("handler");
            Field query = BillingStatusPoller.class.getDeclaredField("query");
            handler.setAccessible(true);
            query.setAccessible(true);
            BillingStatusPoller poller = BillingStatusPoller.getInstance();
            // hasCallbacks is true while the query runnable is posted and has not yet run.
            return ((Handler) handler.get(poller)).hasCallbacks((Runnable) query.get(poller));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
