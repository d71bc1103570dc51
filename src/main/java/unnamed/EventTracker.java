package unnamed;

/**
 * Tracks the experiment client's goal events for Optimizely.
 */
public class EventTracker {
    private final Optimizely optimizely;

    public EventTracker(Optimizely optimizely) {
        this.optimizely = optimizely;
    }
}
