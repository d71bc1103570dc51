/*
 * Opens Search from the drawer and types "monsoon". It expects two suggestions, the first "monsoon
 * road", then a grid of two results and a message giving that count. Typing "zebra" must empty the
 * grid and turn the message into a no-results line. message returns the message view's text only
 * while the view is visible and null otherwise, so a hidden message fails the string checks.
 */
package com.obbeno.primeapp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.VPrimeSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search from the drawer suggests keywords, finds clips by keyword and reports none for an unknown one. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchSuggestsFindsAndReportsNone() throws Exception {
        try (AppStart app = AppStart.start()) {
            AppStart.openDrawerItem(app.home(), "Search");
            VPrimeSearchActivity search = app.reach(VPrimeSearchActivity.class);

            ((EditText) search.findViewById(R.id.search_box)).setText("monsoon");
            ListView suggestions = (ListView) search.findViewById(R.id.list_view);
            // Setting the text is the only input; the test then polls the suggestion adapter and
            // the grid for what the typing started.
            assertTrue(app.runUntil(() -> suggestions.getAdapter().getCount() == 2, AppStart.TIMEOUT_MS));
            assertEquals("monsoon road", suggestions.getAdapter().getItem(0));
            assertTrue(app.runUntil(() -> Content.gridCount(search) == 2, AppStart.TIMEOUT_MS));
            assertEquals("2 results for \"monsoon\"", message(search));

            ((EditText) search.findViewById(R.id.search_box)).setText("zebra");
            // A count of 0 rather than -1 means the grid still has an adapter, now empty.
            assertTrue(app.runUntil(() -> Content.gridCount(search) == 0, AppStart.TIMEOUT_MS));
            assertEquals("No results found for \"zebra\"", message(search));
        }
    }

    private static String message(VPrimeSearchActivity search) {
        TextView message = (TextView) search.findViewById(R.id.container_msg_view);
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : null;
    }
}
