/*
 * Walks three routes to collections in one started app, waiting with runUntil and asserting at
 * each step. The Collections tab's tile grid (fragment 4) opens a playlist of three tiles. The TV
 * tab's "more" view (fragment 2) opens a collection grid titled "All Shows" with two tiles.
 * CollectionsActivity, opened with a container taken from the home page model, lists two
 * collections, and the second opens a playlist. Each opened screen is finished and HomeActivity
 * reached again before the next route, so every route starts from the home screen.
 */
package com.obbeno.primeapp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.CollectionGridActivity;
import com.obbeno.primeapp.activities.CollectionsActivity;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.PlaylistActivity;
import com.obbeno.primeapp.xmlmodels.Container;
import com.obbeno.primeapp.xmlmodels.Clip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.EpisodicTabFragment2;
import unnamed.PagerController;
import unnamed.PlaylistFragment;

/**
 * The Collections tab opens a collection's playlist; a TV row's "more" opens the collection grid;
 * the collections screen lists a container's collections.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

    @Test
    public void collectionsOpenTheirPlaylistsAndRowsTheirGrid() throws Exception {
        try (AppStart app = AppStart.start()) {
            HomeActivity home = app.home();
            PlaylistFragment collections = (PlaylistFragment) PagerController.getInstance().getFragments().get(4);
            GridView grid = (GridView) collections.getView().findViewById(R.id.tile_grid);
            // The adapter count is there at once, but child views are laid out later, so the click
            // waits for two children before it targets child 0.
            assertEquals(2, grid.getAdapter().getCount());
            assertTrue(app.runUntil(() -> grid.getChildCount() == 2, AppStart.TIMEOUT_MS));
            grid.performItemClick(grid.getChildAt(0), 0, 0);

            PlaylistActivity playlist = app.reach(PlaylistActivity.class);
            // gridCount gives -1 until the playlist grid has an adapter, so polling for 3 also
            // covers the load itself.
            assertTrue(app.runUntil(() -> Content.gridCount(playlist) == 3, AppStart.TIMEOUT_MS));
            playlist.finish();
            app.reach(HomeActivity.class);

            EpisodicTabFragment2 tv = (EpisodicTabFragment2) PagerController.getInstance().getFragments().get(2);
            View more = tv.getView().findViewById(R.id.episodic_more);
            more.performClick();
            CollectionGridActivity collectionGrid = app.reach(CollectionGridActivity.class);
            assertTrue(app.runUntil(() -> Content.gridCount(collectionGrid) == 2, AppStart.TIMEOUT_MS));
            assertEquals("All Shows", collectionGrid.titleText.getText().toString());

            // Takes the fifth container of the first category in the home page model held by home
            // and passes it as the "container" extra, so the collections screen works from the
            // same data the home screen shows.
            Container homeCollections = home.getHomePage().getBody().getCategories().get(0).getContainer().get(4);
            collectionGrid.finish();
            app.reach(HomeActivity.class);
            CollectionsActivity screen = (CollectionsActivity) app.open(new Intent(home, CollectionsActivity.class)
                    .putExtra("container", homeCollections));
            assertTrue(app.runUntil(() -> Content.gridCount(screen) == 2, AppStart.TIMEOUT_MS));
            GridView collectionList = (GridView) screen.findViewById(R.id.tile_grid);
            assertTrue(app.runUntil(() -> collectionList.getChildCount() == 2, AppStart.TIMEOUT_MS));
            // Position 1 picks the second collection; the id argument is given the same value as
            // the position.
            collectionList.performItemClick(collectionList.getChildAt(1), 1, 1);
            PlaylistActivity second = app.reach(PlaylistActivity.class);
            assertTrue(app.runUntil(() -> Content.gridCount(second) == 3, AppStart.TIMEOUT_MS));
            // The clip extra keeps its title with %20 for spaces, while the title bar shows it
            // decoded; both are asserted, so a change on either side fails.
            assertEquals("Weekend%20Thrills", ((Clip) second.getIntent().getSerializableExtra("clip")).getTitle());
            assertEquals("Weekend Thrills", second.titleText.getText().toString());
        }
    }
}
