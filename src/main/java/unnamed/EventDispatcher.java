package unnamed;

/**
 * Dispatches the experiment client's logged events; its view listener reports the views seen.
 */
public class EventDispatcher {

    public EventDispatcher(Optimizely optimizely, ViewListener viewListener) {
    }

    public void flush() {
    }
}
