/*
 * Receives messages at five levels; only error also takes a throwable.
 */
package unnamed;

/**
 * Log sink interface.
 */
interface LogSink {

    void debug(String msg);

    void error(String msg, Throwable t);

    void info(String msg);

    void warn(String msg);

    void verbose(String msg);

}
