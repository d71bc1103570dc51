/*
 * Checks two rules on a started app. In the first, the Movies tab's grid, scrolled to its end,
 * grows to 24 tiles; after a wait past the loader's rate limit, a second scroll must send no
 * further page request, which the test takes as paging having ended on a short page. In the
 * second, the test server answers container requests with 500, and the playlist opened from the
 * "TV Series" row must show its notice view and have no grid adapter. pageRequests counts the page
 * loads in the server's request log.
 */
package com.obbeno.primeapp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.PlaylistActivity;
import com.obbeno.primeapp.widget.horizontalViewLibrary.widget.HListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.EpisodicTabFragment2;
import unnamed.PagerController;

/** The rules the content jobs rest on: paging ends with a short page, a failure notice (a guest's heart: AccountJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {

    @Test
    public void pagingEndsAfterAShortPage() throws Exception {
        try (AppStart app = AppStart.start()) {
            app.home();
            EpisodicTabFragment2 movies = (EpisodicTabFragment2) PagerController.getInstance().getFragments().get(1);
            GridView grid = (GridView) movies.getView().findViewById(R.id.tile_grid);
            app.scrollToEnd(grid);
            assertTrue(app.runUntil(() -> grid.getAdapter().getCount() == 24, AppStart.TIMEOUT_MS));
            Thread.sleep(1100); // past the loader's one request a second
            app.scrollToEnd(grid);
            // With a condition that never holds, runUntil can only end at its 500 ms limit, giving
            // any request from the second scroll time to reach the server before counting.
            app.runUntil(() -> false, 500);
            // Exactly one load means the first scroll fetched the page that brought the grid to 24
            // and the second scroll asked for nothing.
            assertEquals(1, pageRequests(app));
            assertEquals(24, grid.getAdapter().getCount());
        }
    }

    @Test
    public void playlistShowsItsNoticeWhenTheServerFails() throws Exception {
        try (AppStart app = AppStart.start()) {
            HomeActivity home = app.home();
            // The failure is set before the row is clicked, so the playlist's first container
            // request already gets the 500.
            app.server.fail("/api/container/", 500);
            HListView shows = Content.homeRow(app, home, "TV Series");
            shows.performItemClick(shows.getChildAt(0), 0, 0);
            PlaylistActivity playlist = app.reach(PlaylistActivity.class);
            View notice = playlist.findViewById(R.id.notify_tv);
            assertTrue(app.runUntil(() -> notice.getVisibility() == View.VISIBLE, AppStart.TIMEOUT_MS));
            // gridCount returns -1 when the grid or its adapter is missing, so this asserts that
            // no adapter was set after the failure.
            assertEquals(-1, Content.gridCount(playlist));
        }
    }

    /**
     * Counts only request lines equal to "GET /api/container/load"; any other line, even one that
     * differs only by a suffix, is not counted. The list is filled only to take its size.
     */
    private static int pageRequests(AppStart app) {
        List<String> pages = new ArrayList<String>();
        for (String request : app.server.requests()) {
            if (request.equals("GET /api/container/load")) {
                pages.add(request);
            }
        }
        return pages.size();
    }
}
