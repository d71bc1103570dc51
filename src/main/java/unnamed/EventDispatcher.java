package unnamed;

/**
 * Dispatches the experiment client's logged events; its view listener reports the views seen.
 */
public class EventDispatcher {
    private final Optimizely optimizely;
    private final ViewListener viewListener;

    public EventDispatcher(Optimizely optimizely, ViewListener viewListener) {
        this.optimizely = optimizely;
        this.viewListener = viewListener;
    }

    public void flush() {
    }
}
