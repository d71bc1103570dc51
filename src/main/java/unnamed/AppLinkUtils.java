/*
 * Reads App Links data from an intent's al_applink_data bundle extra and parses its target_url
 * into a Uri, sending an al_nav_in event when a target is found.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Helper methods for reading App Links data from an intent.
 */
public final class AppLinkUtils {

    public static Bundle getAppLinkData(final Intent intent) {
        return intent.getBundleExtra("al_applink_data");
    }

    public static Uri resolveTargetUri(Context context, final Intent intent) {
        Uri targetUri = null;
        Bundle appLinkData = getAppLinkData(intent);
        if (appLinkData != null) {
            String targetUrl = appLinkData.getString("target_url");
            // Returns null, with no event sent, when the bundle or target_url is missing.
            if (targetUrl != null) {
                AppLinkEventSender.sendEvent(context, "al_nav_in", intent, null);
                targetUri = Uri.parse(targetUrl);
            }
        }
        return targetUri;
    }
}
