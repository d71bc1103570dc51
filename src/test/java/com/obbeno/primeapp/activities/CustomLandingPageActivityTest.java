/*
 * Feeds the landing-page activity the intent Urban Airship sends and checks what its WebView
 * loads. A message: URI is looked up by id in the shared rich push inbox; that message's URL is
 * loaded and the message is marked read. A web URI is loaded as given, and an unknown id finishes
 * the activity. The inbox is process-wide state, so tearDown resets singletons after each test.
 */
package com.obbeno.primeapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.obbeno.primeapp.AppReset;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Urban Airship's landing-page intent: an inbox message is shown and marked read; a web address is loaded. */
@RunWith(RobolectricTestRunner.class)
public class CustomLandingPageActivityTest {

    @After
    public void tearDown() throws Exception {
        AppReset.singletons();
    }

    @Test
    public void showsInboxMessageAndMarksItRead() {
        RichPushMessage message = new RichPushMessage("m-17", "{\"link\":\"/play/cid=5\"}",
                "https://apphost.example/pages/faq.html");
        // The message must be in the shared inbox before the activity starts, because its id is
        // resolved during setup.
        UAirship.shared().getRichPushManager().getRichPushInbox().addMessage(message);

        Intent intent = new Intent("com.urbanairship.actions.SHOW_LANDING_PAGE_INTENT_ACTION", Uri.parse("message:m-17"))
                .setPackage(ObbenoPrime.getInstance().getPackageName());
        // Resolving through the package manager checks that the manifest routes this action and
        // package to CustomLandingPageActivity, not just that the class works when built directly.
        assertEquals(CustomLandingPageActivity.class.getName(),
                ObbenoPrime.getInstance().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        CustomLandingPageActivity page = Robolectric.buildActivity(CustomLandingPageActivity.class, intent).setup().get();
        assertEquals("https://apphost.example/pages/faq.html", loaded(page));
        assertTrue(message.isRead());

        // The same intent is reused with only its data changed, so the second page shows that a
        // web address is loaded directly, with no inbox lookup.
        intent.setData(Uri.parse("https://apphost.example/pages/tnc.html"));
        page = Robolectric.buildActivity(CustomLandingPageActivity.class, intent).setup().get();
        assertEquals("https://apphost.example/pages/tnc.html", loaded(page));
    }

    @Test
    public void unknownMessageClosesThePage() {
        Intent intent = new Intent("com.urbanairship.actions.SHOW_LANDING_PAGE_INTENT_ACTION", Uri.parse("message:gone"));
        // No package is set here because buildActivity names the class directly. The id gone has
        // no inbox entry, so setup ends with the activity finishing.
        assertTrue(Robolectric.buildActivity(CustomLandingPageActivity.class, intent).setup().get().isFinishing());
    }

    private static String loaded(CustomLandingPageActivity page) {
        // Reads the last loaded URL from the shadow of the WebView found under
        // android.R.id.primary.
        return shadowOf((WebView) page.findViewById(android.R.id.primary)).getLastLoadedUrl();
    }
}
