package unnamed;

/**
 * Facade for logging based on different {@link LogSink}.
 */
public final class Logger {

    /**
     * Log sink (a.k.a. Appender)
     */
    static LogSink sink = new DefaultLogSink();

    /**
     * Every call forwards to the current sink; sink is package-visible and not final, so package
     * code can replace it.
     */
    public static void debug(final String obj) {
        sink.debug(obj);
    }

    public static void error(final String obj, final Throwable t) {
        sink.error(obj, t);
    }

    public static void info(final String obj) {
        sink.info(obj);
    }

    public static void warn(final String obj) {
        sink.warn(obj);
    }

    public static void verbose(final String obj) {
        sink.verbose(obj);
    }

}
