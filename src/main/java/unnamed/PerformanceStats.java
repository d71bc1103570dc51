/*
 * Each stop pairs with the last start under the same name, and the elapsed time adds to that
 * name's count and total. Every method is synchronized on the one shared instance, so calls from
 * different threads do not mix up the maps.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Timings of named operations (e.g. "api.time"): start and stop stamps, summed per name.
 */
public class PerformanceStats {

    private static PerformanceStats instance = new PerformanceStats();

    private final Map<String, Long> started = new HashMap<String, Long>();
    /**
     * Each entry holds three numbers: the count of runs, the summed milliseconds and the last
     * run's milliseconds.
     */
    private final Map<String, long[]> totals = new HashMap<String, long[]>();

    public static PerformanceStats getInstance() {
        return instance;
    }

    public synchronized void startTiming(String name, long timeMillis) {
        // A second start before a stop replaces the first stamp.
        started.put(name, timeMillis);
    }

    public synchronized void stopTiming(String name, long timeMillis) {
        Long start = started.remove(name);
        // A stop with no matching start is ignored and does not count.
        if (start == null) {
            return;
        }
        long[] t = totals.get(name);
        if (t == null) {
            t = new long[3];
            totals.put(name, t);
        }
        t[0]++;
        t[1] += timeMillis - start;
        t[2] = timeMillis - start;
    }

    /**
     * "count:N last:Xms avg:Yms", or "none" before the first stop.
     */
    public synchronized String getSummary(String name) {
        long[] t = totals.get(name);
        if (t == null) {
            return "none";
        }
        // The average is rounded down by integer division: runs of 250 ms and 150 ms give count:2
        // last:150ms avg:200ms. The count is never 0 here, since an entry is only created when a
        // stop increments it.
        return "count:" + t[0] + " last:" + t[2] + "ms avg:" + (t[1] / t[0]) + "ms";
    }
}
