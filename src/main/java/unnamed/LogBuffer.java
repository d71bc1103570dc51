package unnamed;

/**
 * Log lines held for the experiment client until its periodic run flushes them.
 */
public class LogBuffer {

    public void flush() {
    }
}
