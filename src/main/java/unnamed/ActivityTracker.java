/*
 * Holds an activity and its lifecycle callbacks so they can be detached later; unregister removes
 * the callbacks from that activity's application, and only when an activity is set.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;

@TargetApi(18)
public class ActivityTracker {
    private static String TAG = "OptimizelyViews";
    private Activity activity;
    private Application.ActivityLifecycleCallbacks callbacks;

    public void unregister() {
        if(this.activity != null) {
            this.activity.getApplication().unregisterActivityLifecycleCallbacks(this.callbacks);
        }

    }
}
