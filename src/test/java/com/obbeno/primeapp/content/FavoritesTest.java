/*
 * Signs a user in before the home screen opens and taps the heart on the second tile of the
 * "Popular Movies" row. It then opens Watch-List from the drawer and expects exactly one clip, id
 * "102". A long press raises a confirmation dialog that names the clip, and tapping yes must empty
 * both the grid's adapter and the clip list in the app's image cache.
 */
package com.obbeno.primeapp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.MyFavoritesActivity;
import com.obbeno.primeapp.xmlmodels.Clip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A favourite added with a tile's heart is listed in Watch-List and removed there by a long press. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void favouriteFromTileIsListedAndRemoved() throws Exception {
        try (AppStart app = AppStart.start()) {
            // Sign-in comes before app.home(), so the heart tap acts for a signed-in user rather
            // than a guest.
            AppStart.signIn("viewer@example.com", "email");
            HomeActivity home = app.home();
            View tile = Content.homeRow(app, home, "Popular Movies").getChildAt(1);
            tile.findViewById(R.id.tile_favorites).performClick();

            AppStart.openDrawerItem(home, "Watch-List");
            MyFavoritesActivity favorites = app.reach(MyFavoritesActivity.class);
            GridView grid = (GridView) favorites.findViewById(R.id.tile_grid);
            assertTrue(app.runUntil(() -> grid.getChildCount() == 1, AppStart.TIMEOUT_MS));
            assertEquals("102", ((Clip) grid.getAdapter().getItem(0)).getId());

            // The long-click listener is called directly instead of through a touch event; the
            // dialog it shows is then taken as the latest one Robolectric recorded.
            grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertEquals("Remove 'The Last Ferry' from Watch-List.",
                    ((TextView) confirm.findViewById(R.id.message)).getText().toString());
            confirm.findViewById(R.id.yesTv).performClick();
            // The removal is waited for, then checked in two places: the grid adapter's count and
            // the cache's clip list.
            assertTrue(app.runUntil(() -> grid.getAdapter().getCount() == 0, AppStart.TIMEOUT_MS));
            assertTrue(com.obbeno.primeapp.app.ObbenoPrime.getInstance().getImageCache().getClips().isEmpty());
        }
    }
}
