// Stand-in for Urban Airship: the one airship, holding the push manager, the rich-push inbox and analytics.
package com.urbanairship;

import android.app.Application;
import android.content.Intent;

import com.urbanairship.analytics.Analytics;
import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushManager;

public class UAirship {
    private static final UAirship sharedAirship = new UAirship();

    private final PushManager pushManager = new PushManager();
    private final RichPushManager richPushManager = new RichPushManager();
    private final Analytics analytics = new Analytics();

    /** Registers the app's push channel and tells the app's receiver its channel id. */
    public static void takeOff(Application application) {
        application.sendBroadcast(new Intent(PushManager.ACTION_CHANNEL_UPDATED)
                .setPackage(application.getPackageName())
                .putExtra(PushManager.EXTRA_CHANNEL_ID, sharedAirship.pushManager.getChannelId()));
    }

    public static UAirship shared() {
        return sharedAirship;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public RichPushManager getRichPushManager() {
        return richPushManager;
    }

    public Analytics getAnalytics() {
        return analytics;
    }
}
