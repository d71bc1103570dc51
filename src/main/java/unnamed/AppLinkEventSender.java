/*
 * Packs an event name and its arguments into a broadcast that only LocalBroadcastManager receivers
 * in this process get. When the given intent carries data, its URI goes in as inputURL. Each
 * extras entry is then copied into the same Bundle, so an extra keyed inputURL overwrites it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Map;

/**
 * Reports an App Links event as a local broadcast, for whoever in the app listens to them.
 */
final class AppLinkEventSender {
    static final String ACTION = "com.parse.bolts.measurement_event";

    static void sendEvent(Context context, String name, Intent intent, Map<String, String> extras) {
        Bundle args = new Bundle();
        if (intent != null && intent.getData() != null) {
            args.putString("inputURL", intent.getDataString());
        }
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                args.putString(entry.getKey(), entry.getValue());
            }
        }
        Intent event = new Intent(ACTION).putExtra("event_name", name).putExtra("event_args", args);
        LocalBroadcastManager.getInstance(context).sendBroadcast(event);
    }
}
