// Stand-in for Urban Airship: analytics; keeps the custom events it is handed (no Urban Airship server is here to send them or activity starts to).
package com.urbanairship.analytics;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Analytics {
    private final List<CustomEvent> events = new ArrayList<CustomEvent>();

    public static void activityStarted(Activity activity) {
    }

    public static void activityStopped(Activity activity) {
    }

    public synchronized void addEvent(CustomEvent event) {
        events.add(event);
    }

    public synchronized List<CustomEvent> getEvents() {
        return new ArrayList<CustomEvent>(events);
    }
}
