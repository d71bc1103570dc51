/*
 * Plays clip 101 from its home tile in VideoNewActivity through to "Finished". It checks a first
 * page of 8 recommendations led by clip 109, a second page bringing the total to 16 after a
 * scroll, the recently watched list and a stream-key request. It then reopens the clip twice and
 * reads the status text for the position playback starts from.
 */
package com.obbeno.primeapp.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;
import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.xmlmodels.Clip;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.RecentlyWatchedDatabase;

/**
 * A home tile streams its clip through stream access, with recommendations beside it (a first page and a
 * further one when scrolled), and is recently viewed. Played to the end it starts again from the beginning; left
 * mid-way, near where it was left.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingPlayerTest {

    @Test
    public void streamsWithRecommendations() throws Exception {
        try (AppStart app = AppStart.start()) {
            Playback.signedIn(app, "viewer@example.com");
            HomeActivity home = Playback.home(app);

            app.tapTile(home, "101");
            VideoNewActivity player = app.reach(VideoNewActivity.class);
            TextView status = (TextView) player.findViewById(R.id.video_status);
            // The status text is the failure message, so the point where playback stopped is
            // shown.
            assertTrue(status.getText().toString(), app.runUntil(() -> status.getText().toString().equals("Finished"), AppStart.TIMEOUT_MS));
            GridView recommended = (GridView) player.findViewById(R.id.gridView_tab1);
            // The adapter can be set before its items arrive, so both the null check and the count
            // are part of the wait.
            assertTrue(app.runUntil(() -> recommended.getAdapter() != null && recommended.getAdapter().getCount() == 8,
                    AppStart.TIMEOUT_MS));
            // the same genre (drama) first
            assertEquals("109", ((Clip) recommended.getAdapter().getItem(0)).getId());
            app.scrollToEnd(recommended);
            // Pages hold 8 clips each: one scroll to the end loads the next 8, giving 16.
            assertTrue(app.runUntil(() -> recommended.getAdapter().getCount() == 16, AppStart.TIMEOUT_MS));
            List<Clip> recent = RecentlyWatchedDatabase.getInstance(player).getRecentlyWatched();
            // Index 0 is the clip that was just watched.
            assertEquals("101", recent.get(0).getId());
            // the stream's key, asked with the user's signature
            assertTrue(app.server.requests().stream().anyMatch(r -> r.startsWith("GET /api/appsdrm/hlskey")));

            player.onBackPressed();
            app.tapTile(app.reach(HomeActivity.class), "101");
            VideoNewActivity again = app.reach(VideoNewActivity.class);
            TextView status2 = (TextView) again.findViewById(R.id.video_status);
            // The pattern needs "Playing ", a number of exactly four digits, then " s".
            assertTrue(app.runUntil(() -> status2.getText().toString().matches("Playing \\d{4} s"), AppStart.TIMEOUT_MS));
            again.onBackPressed();
            app.tapTile(app.reach(HomeActivity.class), "101");
            TextView status3 = (TextView) app.reach(VideoNewActivity.class).findViewById(R.id.video_status);
            // Any number of digits ends the wait as soon as playback reports a position; the next
            // line then insists on four digits and shows the text if it has fewer.
            assertTrue(app.runUntil(() -> status3.getText().toString().matches("Playing \\d+ s"), AppStart.TIMEOUT_MS));
            assertTrue(status3.getText().toString(), status3.getText().toString().matches("Playing \\d{4} s"));
        }
    }
}
