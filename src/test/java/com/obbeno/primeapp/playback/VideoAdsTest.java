/*
 * Plays clip 101 twice. The first visit must request the VAST endpoint and fetch some ad media,
 * and the clip must finish. A request-count mark is taken after the return home, and the second
 * visit must then log impression, start and complete tracking calls. Only requests after the mark
 * count, so tracking sent on the first visit cannot satisfy the checks.
 */
package com.obbeno.primeapp.playback;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The VAST ad's media comes down on a first visit; on the next it plays before the clip, its tracking fired. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {

    @Test
    public void playsTheCachedAdBeforeTheClip() throws Exception {
        try (AppStart app = AppStart.start()) {
            Playback.signedIn(app, "viewer@example.com");
            HomeActivity home = Playback.home(app);

            app.tapTile(home, "101");
            VideoNewActivity first = app.reach(VideoNewActivity.class);
            // Both the VAST request and at least one ad media fetch are needed before the wait
            // ends.
            assertTrue(app.runUntil(() -> app.server.requests().contains("GET /api/ads/vast")
                    && app.server.requests().stream().anyMatch(r -> r.startsWith("GET /ads/")), AppStart.TIMEOUT_MS));
            TextView status = (TextView) first.findViewById(R.id.video_status);
            assertTrue(app.runUntil(() -> status.getText().toString().equals("Finished"), AppStart.TIMEOUT_MS));
            first.onBackPressed();
            app.reach(HomeActivity.class);

            // Marks where the second visit's requests begin in the log.
            int before = app.server.requests().size();
            app.tapTile(home, "101");
            VideoNewActivity again = app.reach(VideoNewActivity.class);
            TextView status2 = (TextView) again.findViewById(R.id.video_status);
            assertTrue(status2.getText().toString(), app.runUntil(() -> status2.getText().toString().equals("Finished"), AppStart.TIMEOUT_MS));
            List<String> log = app.server.requests().subList(before, app.server.requests().size());
            for (String event : new String[] {"impression", "start", "complete"}) {
                // [^/]+ accepts any single path segment before the event name, so the test does
                // not fix the ad's id.
                assertTrue(log.toString(), log.stream().anyMatch(r -> r.matches("GET /api/ads/track/[^/]+/" + event)));
            }
        }
    }
}
