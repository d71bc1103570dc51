/*
 * Starts the app and checks the Home tab built from the server's home page. The test counts the
 * cover pager's pages and collects the row titles in layout order. It then waits for the "TV
 * Series" row to hold two tiles and clicks the first. The playlist that opens must show a grid of
 * two tiles.
 */
package com.obbeno.primeapp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

/** The Home tab's carousel and rows come from the server's home page; a playlist tile opens its playlist. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    @Test
    public void homeTabShowsCarouselAndRowsAndOpensPlaylist() throws Exception {
        try (AppStart app = AppStart.start()) {
            HomeActivity home = app.home();

            // carousel: the 3 spotlight clips plus one wrap page at each end
            assertEquals(5, ((android.support.v4.view.ViewPager) home.findViewById(R.id.cover_pager)).getAdapter().getCount());
            ViewGroup rows = (ViewGroup) home.findViewById(R.id.tab_container);
            List<String> titles = new ArrayList<String>();
            // Children with no tile_title view are skipped, so only titled rows enter the list, in
            // the order they are laid out.
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.tile_title);
                if (title != null) {
                    titles.add(title.getText().toString());
                }
            }
            // List.toString joins with ", " inside brackets, so this one comparison checks the
            // titles, their order and that no other titled row exists.
            assertEquals("[Popular Movies, TV Series, Top Songs, Collections]", titles.toString());

            HListView tvSeries = Content.homeRow(app, home, "TV Series");
            // homeRow only waits for at least one child, so this waits further until both tiles
            // are laid out.
            assertTrue(app.runUntil(() -> tvSeries.getChildCount() == 2, AppStart.TIMEOUT_MS));
            View firstShow = tvSeries.getChildAt(0);
            tvSeries.performItemClick(firstShow, 0, 0);

            PlaylistActivity playlist = app.reach(PlaylistActivity.class);
            // gridCount stays -1 until the playlist grid has an adapter, so the poll also covers
            // loading.
            assertTrue(app.runUntil(() -> Content.gridCount(playlist) == 2, AppStart.TIMEOUT_MS));
        }
    }
}
