/*
 * Logs each Urban Airship push lifecycle callback under the tag "urban", and acts only when the
 * user opens a notification or taps one of its action buttons. Each of those two callbacks first
 * rewrites the plan flags on the ObbenoPrime singleton. A tap on the rate-us action opens the
 * store listing. Opening the notification, or tapping any other action, goes to handleDeepLink.
 * handleDeepLink reads a JSON "link" from the matching rich-push inbox message and stores it as
 * the push token.
 */
package com.obbeno.primeapp.pushnotif;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.urbanairship.UAirship;
import com.urbanairship.push.BaseIntentReceiver;
import com.urbanairship.push.PushMessage;
import com.urbanairship.richpush.RichPushMessage;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.app.ObbenoPrime;

public class PushReceiver extends BaseIntentReceiver {

	@Override
	protected void onChannelRegistrationSucceeded(Context context,
			String channelId) {
		Log.i("urban",
				"Channel registration updated. Channel Id:" + channelId + ".");

	}

	@Override
	protected void onChannelRegistrationFailed(Context context) {
		Log.i("urban", "Channel registration failed.");
	}

	@Override
	protected void onPushReceived(Context context, PushMessage message,
			int notificationId) {
		Log.i("urban", "Received push notification. Alert: "
				+ message.getAlert() + ". Notification ID: " + notificationId);

	}

	@Override
	protected void onBackgroundPushReceived(Context context,
			PushMessage message) {
		Log.i("urban", "Received background push message: " + message);

	}

	@Override
	protected boolean onNotificationOpened(Context context,
			PushMessage message, int notificationId) {
		Log.i("urban",
				"User clicked notification. Alert: " + message.getAlert());
		// Opening the notification body switches the plan to free by clearing premium and trial
		// before setting free.
		ObbenoPrime.getInstance().setPremium(false);
		ObbenoPrime.getInstance().setTrial(false);
		ObbenoPrime.getInstance().setFree(true);
		// Passing a null campaign makes handleDeepLink leave the stored campaign untouched.
		handleDeepLink(message, null);
		return false;
	}

	/**
	 * Any failure inside the try block is swallowed and nothing is stored. That covers an inbox
	 * message that isn't found (null), a title that isn't JSON, and a title with no "link" key.
	 * The push token, rate-us flag and campaign are written only after the link parses.
	 */
	private void handleDeepLink(PushMessage message, String urbanCampaign) {

		RichPushMessage richPushMessage = UAirship.shared()
				.getRichPushManager()
				.getRichPushInbox()
				.getMessage(message.getRichPushMessageId());

		try {
			// The rich message title must itself be a JSON object; for example a title of
			// {"link":"movies/42"} yields deepLink "movies/42".
			String deepLink = JSONObjectInstrumentation.init(richPushMessage.getTitle()).getString("link");
			ObbenoPrime.getInstance().setPushToken(deepLink);

			ObbenoPrime.getInstance().setRateUsDone(true);
			if (urbanCampaign != null)
				ObbenoPrime.getInstance().setCampaign(urbanCampaign);

			Log.i("urban", "setting deeplink to: " + deepLink);
		} catch (Exception e) {
			// no deep link available for this message
		}
	}

	/**
	 * Tries the market: scheme first and falls back to the web store page only when no activity
	 * handles it. NEW_TASK is required because a receiver context is not an activity; the fallback
	 * start is not guarded.
	 */
	private void openStore(Context context) {
		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		Intent toMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			context.startActivity(toMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			context.startActivity(
					new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()))
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	@Override
	protected boolean onNotificationActionOpened(Context context,
			PushMessage message, int notificationId, String id,
			boolean isForeground) {
		Log.i("urban",
				"User clicked notification action button. Alert: "
						+ message.getAlert());
		// Tapping any action button sets the trial plan, whichever action it is.
		ObbenoPrime.getInstance().setPremium(false);
		ObbenoPrime.getInstance().setFree(false);
		ObbenoPrime.getInstance().setTrial(true);
		// The action id is compared case-insensitively with the rate-us string resource. Any other
		// id is passed on as the campaign name for handleDeepLink.
		if(id.equalsIgnoreCase(context.getResources().getString(R.string.id_rate_us))) {
			openStore(context);
		} else {
			handleDeepLink(message, id);
		}
		return false;
	}

	@Override
	protected void onNotificationDismissed(Context context,
			PushMessage message, int notificationId) {
		Log.i("urban", "Notification dismissed. Alert: " + message.getAlert()
				+ ". Notification ID: " + notificationId);

	}

}
