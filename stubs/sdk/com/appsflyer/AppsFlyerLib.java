// Stand-in for AppsFlyer: keeps the in-app events it is handed.
package com.appsflyer;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final List<Event> events = new ArrayList<Event>();

    /** An in-app event as tracked: its name and a copy of its values. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    /** Activity resumed: AppsFlyer's session tracking, which nothing here reads. */
    public static void a(Activity activity) {
    }

    /** Activity paused. */
    public static void b(Activity activity) {
    }

    public static synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new Event(eventName, new HashMap<String, Object>(eventValues)));
    }

    public static synchronized List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }
}
