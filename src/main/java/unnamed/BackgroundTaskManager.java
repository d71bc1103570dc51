package unnamed;

/**
 * The app's background task slot: a screen going to the background stops the task that is running.
 * Nothing in the app starts one yet.
 */
public class BackgroundTaskManager {

    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private boolean active;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void stop() {
        active = false;
    }
}
