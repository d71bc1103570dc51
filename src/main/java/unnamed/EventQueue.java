package unnamed;

import java.util.ArrayList;

public class EventQueue {
    private static ArrayList<Object> pendingEvents = new ArrayList<>();
    private static final String TAG = BillingUnsubscribeHandler.class.getSimpleName();

    /**
     * Records a timing (ms) under its key for the engineering stats list.
     */
    public static void logEvent(String event, long sidCode) {
        EnggStatsFragment.recordLoadTime(event, sidCode);
    }
}
