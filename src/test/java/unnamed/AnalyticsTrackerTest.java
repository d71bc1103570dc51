package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbeno.primeapp.AppReset;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Events;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.AnalyticsArea;
import replacement.ReplacementServer;

/**
 * The upload's rules: nothing goes out before auth; a refused batch stays in SQLite and goes out once, not
 * doubled, with the next batch; an accepted batch is deleted; the server refuses a malformed batch.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    @After
    public void tearDown() throws Exception {
        setStatic(AnalyticsTracker.class, "batchBuilder", null);
        AppReset.databaseHolder();
    }

    @Test
    public void refusedBatchIsKeptAndSentOnceWithTheNext() throws Exception {
        try (ReplacementServer server = ReplacementServer.start()) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            // the start reported its new session; without auth it waits in SQLite
            assertEquals(List.of(TrackingConstants.NEW_SESSION), storedNames());

            server.fail("/api/analytics/", 503);
            tracker.setAuthDone(true);
            waitForPost(tracker);
            assertEquals(1, server.requests().size());
            assertEquals(List.of(TrackingConstants.NEW_SESSION), storedNames());

            server.clearFailures();
            for (int i = 0; i < tracker.batchSize; i++) {
                tracker.reportPageView(TrackingConstants.HOMEPAGE, TrackingConstants.MENU, null, "slot" + i, null, -1, 0, i);
            }
            waitForPost(tracker);
            List<String> records = AnalyticsArea.of(server).records();
            assertEquals(5, records.size());
            assertEquals(1, count(records, "event:" + TrackingConstants.NEW_SESSION + ":"));
            assertEquals(4, count(records, "event:" + TrackingConstants.PAGE_VIEWED + ":"));
            assertTrue(records.get(1).contains(":pageid:homepage:origin:menu:trigger:default:slotid:slot0:rowpos:0:colpos:0:"));
            // the accepted rows are deleted after the posting flag is reset, on the post's thread
            long deadline = System.currentTimeMillis() + 5000;
            while (!storedNames().isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertEquals(List.of(), storedNames());

            assertEquals(400, post("content=" + "event:x:eventid:1%0D%0Anot+a+record"));
            assertEquals(400, post("other=1"));
            assertEquals(200, post("content=" + "event:x:eventid:1%0D%0Aevent:y:eventid:2:k:v"));
            assertEquals(7, AnalyticsArea.of(server).records().size());
        }
    }

    /** The names of the events in SQLite (the helper closes the shared database after each write: read again then). */
    private static List<String> storedNames() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                List<String> names = new ArrayList<>();
                for (Events e : AnalyticsDbHelper.getInstance(ObbenoPrime.getInstance()).getEvents()) {
                    names.add(e.getEventName());
                }
                return names;
            } catch (IllegalStateException closedMeanwhile) {
                if (attempt == 50) {
                    throw closedMeanwhile;
                }
                Thread.sleep(10);
            }
        }
    }

    private static int count(List<String> records, String prefix) {
        int n = 0;
        for (String r : records) {
            n += r.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    /** The post runs on its own thread and calls back there: wait until the tracker is no longer posting. */
    private static void waitForPost(AnalyticsTracker tracker) throws Exception {
        Field posting = AnalyticsTracker.class.getDeclaredField("isPosting");
        posting.setAccessible(true);
        long deadline = System.currentTimeMillis() + 10000;
        while (posting.getBoolean(tracker) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue("still posting after 10 s", !posting.getBoolean(tracker));
    }

    private static int post(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://backend.example/api/analytics/addbatch?appid=vplus_android").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
