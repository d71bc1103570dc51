package unnamed;

/**
 * Listens to the app's views for the experiment client's event dispatcher.
 */
public class ViewListener {
    private final Optimizely optimizely;

    public ViewListener(Optimizely optimizely) {
        this.optimizely = optimizely;
    }
}
