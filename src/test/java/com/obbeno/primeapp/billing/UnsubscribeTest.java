/*
 * Sets the user subscribed both on the server and in the app, then taps unsubscribe on the profile
 * and confirms. The server's reply is applied: the user's status becomes DEACTIVATED while the
 * pack stays valid until its expiry, and the message shown is read from the server's answer.
 */
package com.obbeno.primeapp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.MyProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.Dialog2;

/** Unsubscribe from the profile: the server's reply applied and its message shown. */
@RunWith(RobolectricTestRunner.class)
public class UnsubscribeTest extends BillingTestBase {

    @Test
    public void unsubscribeShowsTheServersMessage() {
        billing().markPaid(USER, 30);
        user().setBillingStatus("ACTIVATED");
        // The expiry is 30 days ahead in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
        // That is above the int maximum of 2,147,483,647, so the 30L keeps the product in long.
        user().setBillingExpiry(Long.toString(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000));

        AppStart.openDrawerItem(home, "My Profile");
        MyProfileActivity profile = app.reach(MyProfileActivity.class);
        Button button = (Button) profile.findViewById(R.id.profile_subscribe_btn);
        // A subscribed user sees the unsubscribe label on this button.
        assertEquals(profile.getString(R.string.profile_unsubscribe_button), button.getText().toString());
        button.performClick();
        Dialog2 confirm = (Dialog2) ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to UnSubscribe?", message(confirm));
        confirm.getPositiveButton().performClick();

        // Passing the confirm dialog makes the test wait for the server's reply message rather
        // than reading the confirmation again.
        Dialog info = nextMessage(confirm);
        assertTrue(message(info).startsWith("You are unsubscribed; your pack stays valid till "));
        // The status changes but the user is not expired, because the expiry set above is still in
        // the future; the server records DEACTIVATED too.
        assertEquals("DEACTIVATED", user().getBillingStatus());
        assertFalse(user().isExpired());
        assertEquals("DEACTIVATED", billing().status(USER));
    }
}
