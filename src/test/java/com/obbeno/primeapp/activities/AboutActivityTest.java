/*
 * Drives the About screen end to end inside an AppStart harness. A signed-in user is set on the
 * ObbenoPrime singleton before start, the drawer opens About, and then its labels, FAQ link and
 * two mail actions are checked in order on one activity instance. The FAQ step takes the WebView's
 * last loaded URL and fetches it over the network, so the page must really serve the expected
 * heading. A second test builds the web screen alone with a styled title extra and resets
 * singletons itself, because no harness closes it.
 */
package com.obbeno.primeapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.SpannableString;
import android.webkit.WebView;
import android.widget.TextView;

import com.obbeno.primeapp.AppReset;
import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.User;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About from the drawer: version, build number and user; the configured FAQ page from the server; the two mails. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionOpensFaqAndSendsMail() throws Exception {
        User user = new User();
        user.setUserName("asha");
        user.setBillingStatus("ACTIVE");
        // The user must be set before AppStart.start so that the About labels read this name and
        // billing status when the screen is built.
        ObbenoPrime.getInstance().setCurrentUser(user);
        try (AppStart app = AppStart.start()) {
            AppStart.openDrawerItem(app.home(), "About");
            AboutActivity about = app.reach(AboutActivity.class);
            assertEquals("v1.0", text(about, R.id.version_build_text));
            assertEquals(" #1", text(about, R.id.version_text));
            assertEquals("b1-debug", text(about, R.id.build_number));
            assertEquals("User: asha", text(about, R.id.userid));
            assertEquals("Subscription: ACTIVE", text(about, R.id.subs_status));

            about.findViewById(R.id.faq).performClick();
            AboutWebActivity web = app.reach(AboutWebActivity.class);
            assertEquals("FAQ", web.titleText.getText().toString());
            String url = shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl();
            assertEquals("https://apphost.example/pages/faq.html", url);
            assertTrue(read(url).contains("<h1>Frequently asked questions</h1>"));
            // The web screen's nav button returns to About, and reaching AboutActivity again
            // confirms the back stack before the mail steps reuse the earlier about reference.
            web.navButton.performClick();
            app.reach(AboutActivity.class);

            about.findViewById(R.id.contact_us).performClick();
            // The started activity is a chooser, so the real send intent is read from its
            // EXTRA_INTENT extra. Each click adds one started activity, and getNextStartedActivity
            // takes them in order.
            Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertEquals("Streaming App - Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));

            // A long press on the build number, not a tap, sends the push diagnostics mail. Its
            // subject carries the configuration uid and its body the push channel id, both read
            // back from the singleton.
            about.findViewById(R.id.build_number).performLongClick();
            mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            String uid = ObbenoPrime.getInstance().getConfiguration().getUid();
            assertEquals("pushlogs@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertEquals("Push Channel Info: " + uid, mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
                    .contains("PushID: " + ObbenoPrime.getInstance().getPushChannelId()));
        }
    }

    @Test
    public void styledLabelBecomesThePageTitle() throws Exception {
        Intent page = new Intent(ObbenoPrime.getInstance(), AboutWebActivity.class)
                .putExtra("URL", "https://apphost.example/pages/tnc.html")
                .putExtra("TITLE", new SpannableString("Terms and Conditions"));
        // The activity is built directly rather than through the harness, so nothing resets state
        // on exit and the test calls AppReset.singletons itself.
        AboutWebActivity web = Robolectric.buildActivity(AboutWebActivity.class, page).setup().get();
        // A SpannableString title is shown as its plain text, so the assertion compares the
        // toString output.
        assertEquals("Terms and Conditions", web.titleText.getText().toString());
        AppReset.singletons();
    }

    /**
     * The view is cast without a check, so an id that is not a TextView fails the test with a
     * ClassCastException.
     */
    private static String text(AboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    /**
     * Fetches the page over a real URL connection and decodes it as UTF-8; transferTo copies the
     * whole stream, so the full body is searched for the heading.
     */
    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
