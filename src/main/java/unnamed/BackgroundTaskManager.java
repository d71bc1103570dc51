package unnamed;

/**
 * The app's one background task slot: a screen going to the background stops the task that is running.
 */
public class BackgroundTaskManager {

    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private Runnable stopAction;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    public synchronized void start(Runnable stopAction) {
        this.stopAction = stopAction;
    }

    public synchronized boolean isActive() {
        return stopAction != null;
    }

    public synchronized void stop() {
        if (stopAction != null) {
            stopAction.run();
            stopAction = null;
        }
    }
}
