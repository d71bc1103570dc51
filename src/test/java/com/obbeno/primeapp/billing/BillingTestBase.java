package com.obbeno.primeapp.billing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.User;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import replacement.BillingArea;

/**
 * The app from its start with a signed-in, unsubscribed e-mail user (as a login left it), up to the home
 * screen; helpers to read the dialog on top and count the server's requests.
 */
public abstract class BillingTestBase {
    static final String USER = "asha@mail.example";
    static final String FREE_CLIP = "103";
    static final String PAID_CLIP = "104";

    AppStart app;
    HomeActivity home;

    @Before
    public void startApp() throws Exception {
        app = AppStart.start();
        User user = AppStart.signIn(USER, userType());
        user.setBillingStatus("DEACTIVATED");
        user.setBillingExpiry("0");
        home = app.home();
    }

    String userType() {
        return "email";
    }

    @After
    public void closeApp() throws Exception {
        app.close();
    }

    BillingArea billing() {
        return BillingArea.of(app.server);
    }

    static User user() {
        return ObbenoPrime.getInstance().getCurrentUser();
    }

    /** Runs the app until a dialog other than {@code previous} shows, and returns it. */
    Dialog nextDialog(Dialog previous) {
        assertTrue("no dialog came", app.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != previous && d.isShowing();
        }, AppStart.TIMEOUT_MS));
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the app until a message dialog other than {@code previous} shows, and returns it. */
    Dialog nextMessage(Dialog previous) {
        assertTrue("no message came", app.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != previous && d.isShowing() && d.findViewById(R.id.userMessageText) != null;
        }, AppStart.TIMEOUT_MS));
        return ShadowDialog.getLatestDialog();
    }

    /** The message of a BillingManager or HomeActivity message dialog. */
    static String message(Dialog dialog) {
        TextView text = (TextView) dialog.findViewById(R.id.userMessageText);
        assertNotNull("not a message dialog", text);
        return text.getText().toString();
    }

    int requests(String path) {
        int n = 0;
        for (String r : app.server.requests()) {
            if (r.endsWith(" " + path)) {
                n++;
            }
        }
        return n;
    }

    <T extends Activity> T reach(Class<T> type) {
        return app.reach(type);
    }
}
