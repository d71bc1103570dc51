package unnamed;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * This class cancels the notification with {@link #NOTIFICATION_ID}.
 */
public class NotificationCanceller {

    /**
     * The notification's id, passed to {@link NotificationCanceller#cancelNotification() cancelNotification()}.
     */
    static int NOTIFICATION_ID = 666;

    /**
     * The SDK core instance
     */
    private Optimizely optimizely;

    /**
     * Creates a new instance of {@code NotificationCanceller}
     * @param optimizely the SDK core instance
     */
    public NotificationCanceller(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    /**
     * Cancel the notification using {@link NotificationManager NotificationManager}.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void cancelNotification() {
        // This does nothing in NORMAL mode or before the core has started.
        if(Optimizely.getMode() != Optimizely.Mode.NORMAL && optimizely.isStarted()) {
            NotificationManager manager = (NotificationManager)optimizely.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(NOTIFICATION_ID);
        }
    }
}
