package unnamed;

/**
 * App-wide feature switches.
 */
public class AppFlags {

    /** A download started from a tile takes the user to its category under My Videos. */
    public static boolean isCacheEnabled = true;
}
