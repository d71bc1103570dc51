/*
 * Starts the app on its own, without the billing base class, and taps the info button of the first
 * tile in the "Popular Movies" row. On the information page it waits for five rows and checks
 * labels and values. The description row is cut with ".." until its more link is tapped.
 * try-with-resources closes the app when the test ends.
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
import com.obbeno.primeapp.activities.VideoInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tile's info button opens the clip's information page with the server's rows; a long one folds. */
@RunWith(RobolectricTestRunner.class)
public class ClipInfoTest {

    @Test
    public void infoButtonShowsTheClipsRows() throws Exception {
        try (AppStart app = AppStart.start()) {
            HomeActivity home = app.home();
            Content.homeRow(app, home, "Popular Movies").getChildAt(0).findViewById(R.id.tile_info).performClick();

            VideoInfoActivity info = app.reach(VideoInfoActivity.class);
            ViewGroup rows = (ViewGroup) info.findViewById(R.id.info_text);
            // The rows arrive asynchronously from the server, so the test waits for all five
            // before reading them.
            assertTrue(app.runUntil(() -> rows.getChildCount() == 5, AppStart.TIMEOUT_MS));
            assertEquals("Title:", text(rows.getChildAt(0), R.id.title_info));
            assertEquals("Monsoon Road", text(rows.getChildAt(0), R.id.title_value));
            assertEquals("102 min", text(rows.getChildAt(3), R.id.title_value));

            View description = rows.getChildAt(4);
            // The long description is shortened with "..", and its full text is in a separate view
            // that is shown only after moreText is tapped.
            assertTrue(text(description, R.id.title_value).endsWith(".."));
            description.findViewById(R.id.moreText).performClick();
            assertEquals(View.VISIBLE, description.findViewById(R.id.fullInfo).getVisibility());
            assertTrue(text(description, R.id.titleFullvalue).endsWith("both of their plans for good."));
        }
    }

    /**
     * Reads the text of the view with this id inside one row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
