// Stand-in for Urban Airship: analytics; no Urban Airship server is here to send activity starts or events to.
package com.urbanairship.analytics;

import android.app.Activity;

public class Analytics {

    public static void activityStarted(Activity activity) {
    }

    public static void activityStopped(Activity activity) {
    }

    public void addEvent(CustomEvent event) {
    }
}
