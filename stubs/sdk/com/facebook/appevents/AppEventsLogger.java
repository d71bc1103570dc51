// Stand-in for the Facebook SDK: app-event activation, keeping which app id is active.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    private static String activeAppId;

    public static synchronized void activateApp(Context context, String applicationId) {
        activeAppId = applicationId;
    }

    public static synchronized void deactivateApp(Context context, String applicationId) {
        if (applicationId != null && applicationId.equals(activeAppId)) {
            activeAppId = null;
        }
    }

    public static synchronized String getActiveAppId() {
        return activeAppId;
    }
}
