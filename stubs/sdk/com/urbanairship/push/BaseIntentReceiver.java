// Stand-in for Urban Airship: turns the channel and push broadcasts into the app receiver's callbacks and files rich pushes in the inbox.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushMessage;

public abstract class BaseIntentReceiver extends BroadcastReceiver {
    private static int lastNotificationId;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (PushManager.ACTION_CHANNEL_UPDATED.equals(action)) {
            String channelId = intent.getStringExtra(PushManager.EXTRA_CHANNEL_ID);
            if (channelId == null || intent.hasExtra(PushManager.EXTRA_ERROR)) {
                onChannelRegistrationFailed(context);
            } else {
                onChannelRegistrationSucceeded(context, channelId);
            }
            return;
        }
        PushMessage message = new PushMessage(intent.getBundleExtra(PushManager.EXTRA_PUSH_MESSAGE));
        fileRichPush(message.getPushBundle());
        int notificationId = intent.getIntExtra(PushManager.EXTRA_NOTIFICATION_ID, -1);
        // Urban Airship calls onPushReceived only when the broadcast carries the id of a
        // notification it posted, and onBackgroundPushReceived otherwise. This stub instead
        // chooses by the user-notifications switch. It ignores any sent id and numbers pushes
        // itself from the static counter, so the first id is 1.
        if (PushManager.ACTION_PUSH_RECEIVED.equals(action)) {
            if (UAirship.shared().getPushManager().getUserNotificationsEnabled()) {
                onPushReceived(context, message, ++lastNotificationId);
            } else {
                onBackgroundPushReceived(context, message);
            }
        } else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
            String buttonId = intent.getStringExtra(PushManager.EXTRA_NOTIFICATION_BUTTON_ID);
            boolean foreground = intent.getBooleanExtra(PushManager.EXTRA_NOTIFICATION_BUTTON_FOREGROUND, true);
            boolean handled = buttonId == null
                    ? onNotificationOpened(context, message, notificationId)
                    : onNotificationActionOpened(context, message, notificationId, buttonId, foreground);
            if (!handled && foreground) {
                // Not handled by the app: open the app, as a tap on a notification does.
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launch != null) {
                    context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
            }
        } else if (PushManager.ACTION_NOTIFICATION_DISMISSED.equals(action)) {
            onNotificationDismissed(context, message, notificationId);
        }
    }

    /** A push that carries a rich-push message puts it in the inbox unless it is there already. */
    private static void fileRichPush(Bundle push) {
        String id = push.getString(PushMessage.EXTRA_RICH_PUSH_ID);
        RichPushInbox inbox = UAirship.shared().getRichPushManager().getRichPushInbox();
        if (id != null && push.containsKey(PushMessage.EXTRA_RICH_PUSH_TITLE) && inbox.getMessage(id) == null) {
            inbox.addMessage(new RichPushMessage(id, push.getString(PushMessage.EXTRA_RICH_PUSH_TITLE),
                    push.getString(PushMessage.EXTRA_RICH_PUSH_URL)));
        }
    }

    protected abstract void onChannelRegistrationSucceeded(Context context, String channelId);

    protected abstract void onChannelRegistrationFailed(Context context);

    protected abstract void onPushReceived(Context context, PushMessage message, int notificationId);

    protected abstract void onBackgroundPushReceived(Context context, PushMessage message);

    protected abstract boolean onNotificationOpened(Context context, PushMessage message, int notificationId);

    protected abstract boolean onNotificationActionOpened(Context context, PushMessage message, int notificationId,
            String buttonId, boolean isForeground);

    protected abstract void onNotificationDismissed(Context context, PushMessage message, int notificationId);
}
