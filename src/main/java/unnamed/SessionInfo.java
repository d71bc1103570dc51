package unnamed;

/**
 * The experiment client's current session, as held by Optimizely.
 */
public class SessionInfo {
}
