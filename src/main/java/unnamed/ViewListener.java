package unnamed;

/**
 * Listens to the app's views for the experiment client's event dispatcher.
 */
public class ViewListener {

    public ViewListener(Optimizely optimizely) {
    }
}
