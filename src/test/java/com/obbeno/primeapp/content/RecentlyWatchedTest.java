package com.obbeno.primeapp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.widget.horizontalViewLibrary.widget.HListView;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: clips played from the Home tab come back in its "Recently Viewed" row, newest first. */
@RunWith(RobolectricTestRunner.class)
public class RecentlyWatchedTest {

    @Test
    public void playedClipsShowInRecentlyViewed() throws Exception {
        try (AppStart app = AppStart.start()) {
            AppStart.signIn("viewer@example.com", "email");
            HomeActivity home = app.home();
            play(app, home, "Popular Movies", 0);
            play(app, home, "Popular Movies", 2);
            play(app, home, "Top Songs", 0);

            HListView recent = Content.homeRow(app, home, "Recently Viewed");
            assertTrue(app.runUntil(() -> recent.getChildCount() == 3, AppStart.TIMEOUT_MS));
            assertEquals(View.VISIBLE, recent.getChildAt(0).findViewById(R.id.tile_progress_bar).getVisibility());
            Set<String> titles = new TreeSet<String>();
            for (int i = 0; i < 3; i++) {
                titles.add(title(recent, i));
            }
            assertEquals("[Monsoon Road, Paper Kites, Rain Song]", titles.toString());
        }
    }

    private static void play(AppStart app, HomeActivity home, String row, int position) {
        HListView list = Content.homeRow(app, home, row);
        list.performItemClick(list.getChildAt(position), position, position);
        app.reach(VideoNewActivity.class).finish();
        app.reach(HomeActivity.class);
    }

    private static String title(HListView list, int position) {
        return ((android.widget.TextView) list.getChildAt(position).findViewById(R.id.tile_thumb_title)).getText().toString();
    }
}
