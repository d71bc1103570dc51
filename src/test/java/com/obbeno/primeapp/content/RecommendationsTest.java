package com.obbeno.primeapp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.widget.horizontalViewLibrary.widget.HListView;
import com.obbeno.primeapp.xmlmodels.Clip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the player lists the clip's recommendations, a first page and a further one when scrolled. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationsTest {

    @Test
    public void playerListsRecommendationsPageByPage() throws Exception {
        try (AppStart app = AppStart.start()) {
            Content.signIn("viewer@example.com");
            HomeActivity home = Content.home(app);
            HListView movies = Content.homeRow(app, home, "Popular Movies");
            movies.performItemClick(movies.getChildAt(0), 0, 0);

            VideoNewActivity player = app.reach(VideoNewActivity.class);
            GridView grid = (GridView) player.findViewById(R.id.gridView_tab1);
            assertTrue(app.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 8, AppStart.TIMEOUT_MS));
            // the same genre (drama) first
            assertEquals("109", ((Clip) grid.getAdapter().getItem(0)).getId());

            GridTabTest.scrollToEnd(app, grid);
            assertTrue(app.runUntil(() -> grid.getAdapter().getCount() == 16, AppStart.TIMEOUT_MS));
        }
    }
}
