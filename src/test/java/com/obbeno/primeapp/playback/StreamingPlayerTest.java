package com.obbeno.primeapp.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.widget.horizontalViewLibrary.widget.AdapterView;
import com.obbeno.primeapp.xmlmodels.Clip;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.RecentlyWatchedDatabase;

/** Job 4: a home tile streams its clip through stream access, with recommendations beside it, and is recently viewed. */
@RunWith(RobolectricTestRunner.class)
public class StreamingPlayerTest {

    @Before
    public void setUp() throws Exception {
        Playback.reset();
    }

    @After
    public void tearDown() throws Exception {
        Playback.reset();
    }

    @Test
    public void streamsWithRecommendations() throws Exception {
        try (AppStart app = AppStart.start()) {
            Playback.signedIn(app, "viewer@example.com");
            HomeActivity home = Playback.home(app);

            VideoNewActivity player = play(app, home, "101");
            TextView status = (TextView) player.findViewById(R.id.video_status);
            assertTrue(status.getText().toString(), app.runUntil(() -> status.getText().toString().equals("Finished"), AppStart.TIMEOUT_MS));
            GridView recommended = (GridView) player.findViewById(R.id.gridView_tab1);
            assertTrue(app.runUntil(() -> recommended.getAdapter() != null && recommended.getAdapter().getCount() > 0, 5000));
            List<Clip> recent = RecentlyWatchedDatabase.getInstance2(player).getRecentlyWatched();
            assertEquals("101", recent.get(0).getId());
            // the stream's key, asked with the user's signature
            assertTrue(app.server.requests().stream().anyMatch(r -> r.startsWith("GET /api/appsdrm/hlskey")));
        }
    }

    /** Taps the clip's tile in a home screen row; the streaming player it opens. */
    static VideoNewActivity play(AppStart app, HomeActivity home, String clipId) {
        assertTrue(app.runUntil(() -> rowTile(home.getWindow().getDecorView(), clipId) != null, 5000));
        tap(home, clipId);
        return app.reach(VideoNewActivity.class);
    }

    static void tap(HomeActivity home, String clipId) {
        View tile = rowTile(home.getWindow().getDecorView(), clipId);
        AdapterView<?> row = (AdapterView<?>) tile.getParent();
        row.performItemClick(tile, row.indexOfChild(tile), 0);
    }

    private static View rowTile(View view, String clipId) {
        Object clip = view.getTag(R.id.clip_tag);
        if (view.getParent() instanceof AdapterView && clip instanceof Clip && ((Clip) clip).getId().equals(clipId)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = rowTile(((ViewGroup) view).getChildAt(i), clipId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
