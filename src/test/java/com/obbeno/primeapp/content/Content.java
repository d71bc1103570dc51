package com.obbeno.primeapp.content;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.AppTutorialActivity;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.widget.horizontalViewLibrary.widget.HListView;

import java.util.Map;

import unnamed.DatabaseHelperHolder;

/** What the content tests share: the way to the home screen, and reading a screen's grid. */
final class Content {

    /** Starts the app and goes on to the home screen (past the tutorial of a first run). */
    static HomeActivity home(AppStart app) {
        app.launch();
        app.runUntil(() -> app.current() instanceof AppTutorialActivity || app.current() instanceof HomeActivity,
                AppStart.TIMEOUT_MS);
        if (app.current() instanceof AppTutorialActivity) {
            app.current().onBackPressed();
        }
        return app.reach(HomeActivity.class);
    }

    /** Signs a user in as the email login leaves it (stored, the current user); before the start, as a returning user. */
    static User signIn(String email) throws Exception {
        User user = new User();
        user.setUserId(email);
        user.setUserType("email");
        DatabaseHelperHolder.getInstance().getHelper().getUserDao().createOrUpdate(user);
        ObbenoPrime.getInstance().setCurrentUser(user);
        return user;
    }

    /** Opens the drawer entry with this label. */
    static void openDrawerItem(HomeActivity home, String label) {
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (label.equals(((Map.Entry<?, ?>) drawer.getAdapter().getItem(i)).getKey())) {
                drawer.performItemClick(null, i, i);
            }
        }
    }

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
