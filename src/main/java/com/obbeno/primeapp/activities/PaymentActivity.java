/*
 * Shows the payment layout under an "Obbeno+" action bar and reads the payment mode from the
 * launching intent. onCreate sets up the bar and its close listeners, inflates the layout, finds
 * the container, loads the mode, then branches on it; only modes 1 and 2 are logged.
 */
package com.obbeno.primeapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.obbeno.primeapp.R;

import unnamed.DebugLog;

public class PaymentActivity extends BaseActivity {
	private final String className = PaymentActivity.class.getCanonicalName();
	private int paymentMode;
	private FrameLayout paymentContainer;

        /**
         * Both the nav button and the title close the screen.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view != null) {
				if (view.equals(navButton)) {
					finish();
				} else if (view.equals(titleText)) {
					finish();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupCustomActionBar("Obbeno+", true);
		navButton.setOnClickListener(clickListener);
		titleText.setOnClickListener(clickListener);
		setContentView(R.layout.payment_layout);
		this.initContainer();
		this.loadIntentExtras();
		this.handlePaymentMode();
	}

	private void initContainer() {
		paymentContainer = (FrameLayout) findViewById(R.id.paymentContainer);
	}


	/**
	 * A null intent leaves paymentMode at its default 0.
	 */
	private void loadIntentExtras() {
		Intent intent = getIntent();
		if (intent == null) {
			DebugLog.logErrorTag(className, "loadIntentExtras::intent null");
			return;
		}
		// getIntExtra returns 0 when "payment_mode" is absent, which falls to the default
		// branch.
		paymentMode = intent.getIntExtra("payment_mode", 0);

	}

	/**
	 * Builds a Bundle marked "guestFlow" and then branches on the mode read from the intent.
	 */
	private void handlePaymentMode() {
		Bundle params = new Bundle();
		params.putString("type", "guestFlow");
		switch (paymentMode) {
		case 1:
			DebugLog.logInfo("NetBanking chosen");
			break;
		case 2:
			DebugLog.logInfo("Debit chosen");
			break;
		default:
			break;
		}
	}
}
