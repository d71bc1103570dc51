/*
 * Selects the Movies page of the home pager and reads its grid. It holds 20 tiles at first and 24
 * after one scroll to the end, and the test server must log a page-load request. Next, a
 * hand-built ActionMenuItem passed to onOptionsItemSelected opens the filter popup. The test picks
 * genre position 3 and applies it with the set button, then expects five tiles with genre "drama"
 * and "Drama" stored as the movies filter's genre.
 */
package com.obbeno.primeapp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.xmlmodels.Clip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.EpisodicTabFragment2;
import unnamed.PagerController;

/**
 * The Movies tab pages through the category when its grid is scrolled to the end, and narrows to a
 * genre chosen in the home screen's filter.
 */
@RunWith(RobolectricTestRunner.class)
public class GridTabTest {

    @Test
    public void moviesTabPagesAndNarrowsToAGenre() throws Exception {
        try (AppStart app = AppStart.start()) {
            HomeActivity home = app.home();
            // Movies has index 1 both as the pager page and in PagerController's fragment list.
            HomeActivity.pager.setSelectedPage(1);
            EpisodicTabFragment2 movies = (EpisodicTabFragment2) PagerController.getInstance().getFragments().get(1);
            GridView grid = (GridView) movies.getView().findViewById(R.id.tile_grid);
            assertEquals(20, grid.getAdapter().getCount());

            app.scrollToEnd(grid);
            assertTrue(app.runUntil(() -> grid.getAdapter().getCount() == 24, AppStart.TIMEOUT_MS));
            // Index 23 is the last of the 24 tiles, so it comes from the page just loaded; titles
            // are stored with %20 for spaces and are decoded before comparing.
            assertEquals("Family Dinner", ((Clip) grid.getAdapter().getItem(23)).getTitle().replace("%20", " "));
            assertTrue(app.server.requests().contains("GET /api/container/load"));

            // Only the item's id, R.id.filtermenu, and its title are set; the popup this opens is
            // then read as the latest PopupWindow recorded for the application.
            home.onOptionsItemSelected(new ActionMenuItem(home, 0, R.id.filtermenu, 0, 0, "Filter"));
            PopupWindow filter = shadowOf(home.getApplication()).getLatestPopupWindow();
            ListView genres = (ListView) filter.getContentView().findViewById(R.id.genre_listview);
            // Waiting for more than 3 children makes sure child 3 exists before it is clicked.
            assertTrue(app.runUntil(() -> genres.getChildCount() > 3, AppStart.TIMEOUT_MS));
            genres.performItemClick(genres.getChildAt(3), 3, 3); // All, Action, Comedy, Drama, ...
            filter.getContentView().findViewById(R.id.filter_set).performClick();
            assertTrue(app.runUntil(() -> grid.getAdapter().getCount() == 5, AppStart.TIMEOUT_MS));
            for (int i = 0; i < 5; i++) {
                // Clip genres are lower case while the stored filter genre is capitalised, so each
                // spelling is asserted where it belongs.
                assertEquals("drama", ((Clip) grid.getAdapter().getItem(i)).getGenre());
            }
            assertEquals("Drama", ObbenoPrime.getInstance().getFilterSetItem("movies").getGenre_content());
        }
    }
}
