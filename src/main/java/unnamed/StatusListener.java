package unnamed;

/**
 * Told the title of the screen a fragment shows ("Login", "Register").
 */
public interface StatusListener {
    void onStatus(String status);
}
