/*
 * Static logging helpers that return an int to the caller. The variants without a tag forward to a
 * tagged variant, using the class's simple name as the tag.
 */
package unnamed;

// Logging is switched off: every method only returns -1.
public class DebugLog {

    private static final String TAG = DebugLog.class.getSimpleName();

    /**
     * Forwards to logWarningTag, not logInfoTag, with the default tag.
     */
    public static int logInfo(String msg) {
        return logWarningTag(TAG, msg);
    }

    public static int logInfoWithError(String msg, Throwable tr) {
        return logInfoTagWithError(TAG, msg, tr);
    }

    /**
     * Forwards to logDebugTag with the default tag.
     */
    public static int logWarning(String msg) {
        return logDebugTag(TAG, msg);
    }

    public static int logWarningWithError(String msg, Throwable tr) {
        return logWarningTagWithError(TAG, msg, tr);
    }

    /**
     * Takes the caller's own tag instead of the default one and gives the same result as
     * logWarningTagWithError.
     */
    public static int logWarningWithError(String tag, String msg, Throwable tr) {
        return logWarningTagWithError(tag, msg, tr);
    }

    public static int logInfoTag(String tag, String msg) {
        return -1;
    }

    public static int logWarningTag(String tag, String msg) {
        return -1;
    }

    public static int logInfoTagWithError(String tag, String msg, Throwable tr) {
        return -1;
    }

    public static int logVerboseTag(String tag, String msg) {
        return -1;
    }

    public static int logDebugTag(String tag, String msg) {
        return -1;
    }

    public static int logWarningTagWithError(String tag, String msg, Throwable tr) {
        return -1;
    }

    public static int logErrorTag(String tag, String msg) {
        return -1;
    }

}
