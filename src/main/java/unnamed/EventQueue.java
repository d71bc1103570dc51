package unnamed;

import java.util.ArrayList;

public class EventQueue {
    private static ArrayList<Object> pendingEvents = new ArrayList<>();
    private static final String TAG = BillingUnsubscribeHandler.class.getSimpleName();

    /**
     * Empty body: the event and sidCode are discarded.
     */
    public static void logEvent(String event, long sidCode) {
    }
}
