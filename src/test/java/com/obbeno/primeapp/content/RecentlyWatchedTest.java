/*
 * Seeds the recently-watched store with 19 old clips, timestamps 1 to 19, then plays four Home-row
 * clips through play, the last while the server fails clip requests with 500. The "Recently
 * Viewed" row must then show the three successful plays newest first, the first with its progress
 * bar visible. The store must hold 20 clips with old3 last. play clicks a tile, waits in the
 * player until its status leaves "Loading", finishes the player and returns to HomeActivity. title
 * reads a tile's thumbnail title.
 */
package com.obbeno.primeapp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.widget.horizontalViewLibrary.widget.HListView;
import com.obbeno.primeapp.xmlmodels.Clip;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.RecentlyWatchedDatabase;

/**
 * Clips played from the Home tab come back in its "Recently Viewed" row, newest first, but not one whose
 * stream fails; past 20 clips, the oldest go.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentlyWatchedTest {

    @Test
    public void playedClipsShowInRecentlyViewed() throws Exception {
        try (AppStart app = AppStart.start()) {
            AppStart.signIn("viewer@example.com", "email");
            HomeActivity home = app.home();
            RecentlyWatchedDatabase watched = RecentlyWatchedDatabase.getInstance(home);
            // i runs from 1 to 19, giving 19 clips; with three successful plays that makes 22, so
            // the limit of 20 drops the two oldest, old1 and old2, leaving old3 at index 19.
            for (int i = 1; i < 20; i++) { // 19 clips watched earlier
                Clip old = new Clip();
                old.setId("old" + i);
                old.setTitle("Old " + i);
                old.setTimeStamp(i);
                watched.saveRecentlyWatched(old);
            }
            play(app, home, "Popular Movies", 0);
            play(app, home, "Popular Movies", 2);
            play(app, home, "Top Songs", 0);
            // The failure is set only before the fourth play, so only that clip's stream fails and
            // it must not be recorded.
            app.server.fail("/api/wapi/getclip", 500);
            play(app, home, "Top Songs", 1);

            HListView recent = Content.homeRow(app, home, "Recently Viewed");
            assertTrue(app.runUntil(() -> recent.getChildCount() >= 3, AppStart.TIMEOUT_MS));
            assertEquals(View.VISIBLE, recent.getChildAt(0).findViewById(R.id.tile_progress_bar).getVisibility());
            // The three titles are joined with single spaces in reverse play order: Top Songs 0,
            // then Popular Movies 2, then Popular Movies 0.
            assertEquals("Rain Song Paper Kites Monsoon Road", title(recent, 0) + " " + title(recent, 1) + " " + title(recent, 2));
            List<Clip> all = watched.getRecentlyWatched();
            assertEquals(20, all.size());
            assertEquals("old3", all.get(19).getId());
        }
    }

    private static void play(AppStart app, HomeActivity home, String row, int position) {
        HListView list = Content.homeRow(app, home, row);
        // The position is passed as the item id as well.
        list.performItemClick(list.getChildAt(position), position, position);
        VideoNewActivity player = app.reach(VideoNewActivity.class);
        TextView status = (TextView) player.findViewById(R.id.video_status);
        // Any status other than "Loading" ends the wait, including the failed play's, so every
        // call returns to the home screen.
        assertTrue(app.runUntil(() -> !status.getText().toString().equals("Loading"), AppStart.TIMEOUT_MS));
        player.finish();
        app.reach(HomeActivity.class);
    }

    private static String title(HListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.tile_thumb_title)).getText().toString();
    }
}
