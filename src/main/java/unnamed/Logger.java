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
    public static void debug(final String msg) {
        sink.debug(msg);
    }

    public static void error(final String msg, final Throwable t) {
        sink.error(msg, t);
    }

    public static void info(final String msg) {
        sink.info(msg);
    }

    public static void warn(final String msg) {
        sink.warn(msg);
    }

    public static void verbose(final String msg) {
        sink.verbose(msg);
    }

}
