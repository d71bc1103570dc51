/*
 * Shows either an inbox rich push message or a plain URL, both taken from the intent's data URI,
 * in a UAWebView. A "message" scheme URI carries the message id in its scheme-specific part. A
 * found message is loaded and marked read, while a missing URI or an unknown id closes the screen.
 * Any other URI is loaded as a URL. onStart turns off push and inbox notifications on ObbenoPrime
 * and marks the landing page as showing, and the WebView is paused and resumed with the activity.
 */
package com.obbeno.primeapp.activities;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.urbanairship.UAirship;
import com.urbanairship.analytics.Analytics;
import com.urbanairship.richpush.RichPushMessage;
import com.urbanairship.widget.UAWebView;
import com.urbanairship.widget.UAWebViewClient;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;

public class CustomLandingPageActivity extends BaseActivity {

	private UAWebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landing_page);

		// Captured as final so the client can hide the progress bar when the page finishes
		// loading.
		final ProgressBar progressBar = (ProgressBar) findViewById(android.R.id.progress);
		webView = (UAWebView) findViewById(android.R.id.primary);

		webView.setWebViewClient(new UAWebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onClose(WebView view) {
				super.onClose(view);
			}
		});

		Uri inboxUri = getIntent().getData();
		// finish only schedules the close, and onCreate still returns normally.
		if (inboxUri == null) {
			finish();
		} else if (inboxUri.getScheme().equalsIgnoreCase("message")) {
			// The scheme-specific part contains the message ID
			String messageID = inboxUri.getSchemeSpecificPart();
			RichPushMessage message = UAirship.shared().getRichPushManager()
					.getRichPushInbox().getMessage(messageID);

			// The id may match no message in the inbox, in which case the screen closes.
			if (message == null) {
				finish();
			} else {
				webView.loadRichPushMessage(message);
				message.markRead();
			}
		} else {
			webView.loadUrl(inboxUri.toString());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set on every start; nothing in this class turns these flags back.
		ObbenoPrime.getInstance().setPushNotificationsEnabled(false);
		ObbenoPrime.getInstance().setInboxNotificationsEnabled(false);
		ObbenoPrime.getInstance().setLandingPageShowing(true);
		// Analytics
		Analytics.activityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.activityStopped(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// WebView.onPause and onResume are called only on API 11 and above.
		if (Build.VERSION.SDK_INT >= 11) {
			webView.onPause();
		}
	}

	/**
	 * Public with a View parameter, so it can be bound from a layout's onClick attribute.
	 */
	public void onCloseButtonClick(View v) {
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (Build.VERSION.SDK_INT >= 11) {
			webView.onResume();
		}
	}

}
