/*
 * Each LogSink level maps to the matching android.util.Log call under the fixed tag "Logger"; only
 * error passes a throwable, which Log prints with its stack trace.
 */
package unnamed;

import android.util.Log;

/**
 * Log sink that writes to the Android log.
 */
class DefaultLogSink implements LogSink {

    private static final String TAG = "Logger";

    public void debug(String msg) {
        Log.d(TAG, msg);
    }

    public void error(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    public void info(String msg) {
        Log.i(TAG, msg);
    }

    public void warn(String msg) {
        Log.w(TAG, msg);
    }

    public void verbose(String msg) {
        Log.v(TAG, msg);
    }
}
