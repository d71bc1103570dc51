package unnamed;

/**
 * Tracks the experiment client's goal events for Optimizely.
 */
public class EventTracker {

    public EventTracker(Optimizely optimizely) {
    }
}
