package com.obbeno.primeapp.content;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.widget.horizontalViewLibrary.widget.HListView;

/** What the content tests share: a row of the Home tab, and reading a screen's grid. */
final class Content {

    /** The row of the Home tab with this title: its horizontal list, once its tiles are laid out. */
    static HListView homeRow(AppStart app, HomeActivity home, String title) {
        ViewGroup rows = (ViewGroup) home.findViewById(R.id.tab_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView rowTitle = (TextView) rows.getChildAt(i).findViewById(R.id.tile_title);
            if (rowTitle != null && title.equals(rowTitle.getText().toString())) {
                HListView row = (HListView) rows.getChildAt(i).findViewById(R.id.horizontal_tile_list);
                app.runUntil(() -> row.getChildCount() > 0, AppStart.TIMEOUT_MS);
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Tiles in the first grid of the activity's screen, or -1 when it has none. */
    static int gridCount(Activity activity) {
        GridView grid = (GridView) activity.findViewById(R.id.tile_grid);
        return grid == null || grid.getAdapter() == null ? -1 : grid.getAdapter().getCount();
    }
}
