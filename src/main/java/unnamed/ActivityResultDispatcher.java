package unnamed;

import android.content.Intent;

/**
 * Takes the results that screens receive from the screens they started. Nothing in the app waits on
 * a result through it, so it logs each one.
 */
public class ActivityResultDispatcher {
    private static final String TAG = ActivityResultDispatcher.class.getSimpleName();
    private static final ActivityResultDispatcher instance = new ActivityResultDispatcher();

    public static ActivityResultDispatcher getInstance() {
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugTag(TAG, "request " + requestCode + " result " + resultCode);
    }
}
