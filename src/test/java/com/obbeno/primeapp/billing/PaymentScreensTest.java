/*
 * Opens the payment screen with a payment_mode extra of 1 and checks only that its container view
 * exists. It then builds an inquiry dialog on that screen with a title, a message and a positive
 * button only. The test checks which of the dialog's views show, and that a click on its positive
 * button reaches the listener with the positive button's id.
 */
package com.obbeno.primeapp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.PaymentActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.BackCancelDialog;
import unnamed.InquiryDialog;

/** The payment mode screen and the inquiry dialog open as written. */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest extends BillingTestBase {

    @Test
    public void paymentScreenAndInquiryDialogOpen() {
        // The extra's value 1 is passed as the screen expects it; the test reads nothing else from
        // the screen.
        PaymentActivity payment = (PaymentActivity) app.open(new Intent(home, PaymentActivity.class).putExtra("payment_mode", 1));
        assertTrue(payment.findViewById(R.id.paymentContainer) != null);

        AtomicInteger pressed = new AtomicInteger();
        BackCancelDialog dialog = new InquiryDialog.Builder(payment).setTitle(R.string.app_name)
                .setMessage(R.string.app_name)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Stores the button id the dialog passes, so the assertion below can check
                        // which button fired.
                        pressed.set(which);
                    }
                }).create();
        dialog.show();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.title_bg).getVisibility());
        assertEquals(payment.getString(R.string.app_name), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // No negative button was set, so that view is GONE rather than empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.negativeButton).getVisibility());
        ((Button) dialog.findViewById(R.id.positiveButton)).performClick();
        // The dialog reports the click as BUTTON_POSITIVE.
        assertEquals(DialogInterface.BUTTON_POSITIVE, pressed.get());
    }
}
