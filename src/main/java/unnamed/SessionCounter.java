/*
 * The time already counted is kept in one static field, and while a counter runs, its start stamp
 * adds the live part on top of that. The ticker reports the total to the listener every tick
 * milliseconds on the main thread until pause or reset. pause folds the running span into the
 * shared total; reset sets the total back to zero for every counter.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counts the app session's up time on the main thread. The elapsed time is process-wide, so each screen's
 * counter continues the same session until reset() ends it.
 */
public class SessionCounter {

    public interface Listener {
        void onSessionUpdate(long duration);

        void onSessionPaused(long duration);
    }

    private static long elapsed;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long tick;
    private Listener listener;
    /**
     * The value -1 means the counter is stopped; any other value is the elapsedRealtime stamp of
     * the last start.
     */
    private long startedAt = -1;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onSessionUpdate(getDuration());
            }
            // The ticker posts itself again each time, so it keeps running until removeCallbacks
            // in pause or reset.
            handler.postDelayed(this, tick);
        }
    };

    private SessionCounter(long tick) {
        this.tick = tick;
    }

    public static SessionCounter create(long tick) {
        return new SessionCounter(tick);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isRunning() {
        return startedAt >= 0;
    }

    public void start() {
        // A second start while running is ignored, which keeps the first stamp and stops a second
        // ticker from being posted.
        if (!isRunning()) {
            startedAt = SystemClock.elapsedRealtime();
            handler.postDelayed(ticker, tick);
        }
    }

    public void pause() {
        if (isRunning()) {
            handler.removeCallbacks(ticker);
            // The total is computed before startedAt is cleared, because getDuration only adds the
            // running span while startedAt is set. With 5000 ms already counted and a start at
            // 10000, pausing at 12000 stores 7000.
            elapsed = getDuration();
            startedAt = -1;
            if (listener != null) {
                listener.onSessionPaused(elapsed);
            }
        }
    }

    public void reset() {
        handler.removeCallbacks(ticker);
        startedAt = -1;
        // The total is static, so this also clears the time that every other counter continues
        // from; the listener is not told.
        elapsed = 0;
    }

    private long getDuration() {
        return elapsed + (isRunning() ? SystemClock.elapsedRealtime() - startedAt : 0);
    }
}
