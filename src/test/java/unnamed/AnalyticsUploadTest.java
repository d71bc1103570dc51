package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Events;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.AnalyticsArea;

/**
 * From the start: opening clips on the home screen reports page views; while the server refuses the batch
 * they stay in SQLite, and once it accepts they go out with the next batch, each once.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadTest {

    @Test
    public void pageViewsFromTheHomeScreenReachTheServer() throws Exception {
        try (AppStart app = AppStart.start()) {
            app.server.fail("/api/analytics/", 503);
            app.home();
            // the splash let the upload begin with the new session
            postABatch(app);
            assertEquals(List.of(), AnalyticsArea.of(app.server).records());
            List<String> refused = stored();
            assertEquals(5, refused.size());
            assertEquals(4, count(refused, "event:pageviewed:"));
            assertTrue(refused.get(0), refused.get(0).startsWith("event:newsession:"));

            app.server.clearFailures();
            postABatch(app);
            List<String> records = AnalyticsArea.of(app.server).records();
            assertEquals(new HashSet<>(refused), new HashSet<>(records));
            assertEquals(refused.size(), records.size());
            assertTrue(records.toString(), records.toString().contains(":pageid:videopage:origin:homepage:"));
            for (String sent : refused) {
                assertTrue(!stored().contains(sent));
            }
        }
    }

    @Test
    public void aBatchAcceptedWithNoContentIsDone() throws Exception {
        try (AppStart app = AppStart.start()) {
            app.server.fail("/api/analytics/", 204);
            app.home();
            postABatch(app);
            assertEquals(List.of(), stored());
        }
    }

    /** Two clips opened make a batch of page views: waits until its post is done. */
    private static void postABatch(AppStart app) throws Exception {
        openFreeClip(app);
        openFreeClip(app);
        waitForPost(app);
    }

    /** Taps a free clip's tile on the home screen, then leaves the player. */
    private static void openFreeClip(AppStart app) {
        app.tapTile(app.reach(HomeActivity.class), "101");
        app.reach(VideoNewActivity.class).onBackPressed();
        app.reach(HomeActivity.class);
    }

    /** The post and its callback run on their own thread: wait until the tracker is done with the batch. */
    private static void waitForPost(AppStart app) throws Exception {
        Field posting = AnalyticsTracker.class.getDeclaredField("isPosting");
        posting.setAccessible(true);
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        assertTrue("no batch finished", app.runUntil(() -> {
            try {
                return !posting.getBoolean(tracker);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, AppStart.TIMEOUT_MS));
        Thread.sleep(200); // the accepted rows are deleted just after the flag is reset
    }

    /** The records in SQLite, oldest first. */
    private static List<String> stored() {
        List<String> rows = new ArrayList<>();
        for (Events e : AnalyticsDbHelper.getInstance(ObbenoPrime.getInstance()).getEvents()) {
            rows.add(e.getEventProperties());
        }
        return rows;
    }

    private static int count(List<String> records, String prefix) {
        int n = 0;
        for (String r : records) {
            n += r.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }
}
