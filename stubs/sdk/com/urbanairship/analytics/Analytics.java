// Stand-in for Urban Airship: analytics that count the started activities and keep the custom events added.
package com.urbanairship.analytics;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Analytics {
    private static int startedActivities;
    private final List<CustomEvent> events = new ArrayList<CustomEvent>();

    public static synchronized void activityStarted(Activity activity) {
        startedActivities++;
    }

    public static synchronized void activityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    public static synchronized boolean isAppInForeground() {
        return startedActivities > 0;
    }

    public synchronized void addEvent(CustomEvent event) {
        events.add(event);
    }

    public synchronized List<CustomEvent> getEvents() {
        return new ArrayList<CustomEvent>(events);
    }
}
