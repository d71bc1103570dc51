package com.obbeno.primeapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.obbeno.primeapp.AppReset;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.User;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import replacement.ReplacementServer;

/** About: version, build number and user; the FAQ page from the server; the two mails. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @After
    public void tearDown() throws Exception {
        AppReset.databaseHolder();
    }

    @Test
    public void showsVersionOpensFaqAndSendsMail() throws Exception {
        User user = new User();
        user.setUserName("asha");
        user.setBillingStatus("ACTIVE");
        ObbenoPrime.getInstance().setUser(user);
        ObbenoPrime.getInstance().getConfiguration().setUid("u-42");

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("v1.0", text(about, R.id.version_build_text));
        assertEquals(" #1", text(about, R.id.version_text));
        assertEquals("b1-debug", text(about, R.id.build_number));
        assertEquals("User: asha", text(about, R.id.userid));
        assertEquals("Subscription: ACTIVE", text(about, R.id.subs_status));

        about.findViewById(R.id.faq).performClick();
        Intent page = shadowOf(about).getNextStartedActivity();
        String url = ObbenoPrime.getInstance().getConfiguration().getUrlFaq();
        assertEquals(url, page.getStringExtra("URL"));
        AboutWebActivity web = Robolectric.buildActivity(AboutWebActivity.class, page).setup().get();
        assertEquals("FAQ", web.titleText.getText().toString());
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
        try (ReplacementServer server = ReplacementServer.start()) {
            assertTrue(read(url).contains("<h1>Frequently asked questions</h1>"));
        }

        about.findViewById(R.id.contact_us).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Streaming App - Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        about.findViewById(R.id.build_number).performLongClick();
        mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("pushlogs@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Push Channel Info: u-42", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
                .contains("PushID: " + ObbenoPrime.getInstance().getClientId()));
    }

    private static String text(AboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
