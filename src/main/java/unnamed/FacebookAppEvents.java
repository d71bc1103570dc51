package unnamed;

import android.content.Context;

import com.facebook.appevents.AppEventsLogger;

// Tells Facebook app events when the app comes to the front and leaves it.
public class FacebookAppEvents {

    public static void activate(Context context, String appId) {
        AppEventsLogger.activateApp(context, appId);
    }

    public static void deactivate(Context context, String appId) {
        AppEventsLogger.deactivateApp(context, appId);
    }
}
