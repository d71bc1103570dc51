/*
 * Downloads clip "304" until it reaches SUCCESSFUL, blanks its stored clip meta and sets the
 * database version to 1. Each resume of the home screen is forced by opening and finishing
 * AboutActivity. The first resume meets a 500 from clip info and must leave the version at 1.
 * After failures are cleared, the second must finish: a restart dialog shows, the version becomes
 * -1, and the stored clip again holds its meta and category "songs". The request count taken
 * before the migration separates its requests from the download's.
 */
package com.obbeno.primeapp.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.AboutActivity;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.xmlmodels.Clip;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import unnamed.DatabaseHelperHolder;
import unnamed.DownloadState;

/** After the database upgrade asks for it, My Videos refreshes each stored clip's info and asks for a restart. */
@RunWith(RobolectricTestRunner.class)
public class ClipMigrationTest {

    @Test
    public void migratesStoredClipsAndAsksForARestart() throws Exception {
        try (AppStart app = AppStart.start()) {
            Playback.signedIn(app, "viewer@example.com");
            HomeActivity home = Playback.home(app);
            Clip song = Playback.download(app, home, "304");
            assertTrue(Playback.reaches(app, song, DownloadState.SUCCESSFUL));
            Clip stored = DatabaseHelperHolder.getInstance().getHelper().getClipDao().queryForId("304");
            stored.setClipMeta(null);
            DatabaseHelperHolder.getInstance().getHelper().getClipDao().update(stored);
            // lastIndexOf(...) >= before later holds only when a clip-info request was logged
            // after this point.
            int before = app.server.requests().size();

            // as the upgrade to database version 5 leaves it; My Videos migrates when it next resumes
            ObbenoPrime.getInstance().setDbVersion(1);
            // a failed migration is tried again on the next resume
            app.server.fail("/api/clip/info", 500);
            // Opening an activity on top of home and finishing it at once makes home pause and
            // resume again.
            app.open(new Intent(home, AboutActivity.class)).finish();
            assertTrue(app.runUntil(() -> app.server.requests().lastIndexOf("GET /api/clip/info") >= before, AppStart.TIMEOUT_MS));
            // A condition that never holds makes this a fixed 2 s wait, so the failed attempt can
            // finish before the version is checked.
            app.runUntil(() -> false, 2000);
            assertEquals(1, ObbenoPrime.getInstance().getDbVersion());
            app.server.clearFailures();
            app.open(new Intent(home, AboutActivity.class)).finish();
            // The latest dialog must be showing and contain userMessageText, so another dialog
            // that happens to be latest does not end the wait.
            assertTrue(app.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.userMessageText) != null, AppStart.TIMEOUT_MS));
            Dialog restart = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) restart.findViewById(R.id.userMessageText)).getText().toString().contains("restarted"));
            assertEquals(-1, ObbenoPrime.getInstance().getDbVersion());
            // The sublist from before to the end holds only requests made since the clip meta was
            // blanked, covering both attempts.
            assertTrue(app.server.requests().subList(before, app.server.requests().size()).contains("GET /api/clip/info"));
            Clip migrated = DatabaseHelperHolder.getInstance().getHelper().getClipDao().queryForId("304");
            // The meta itself is the assertion message, so a failure prints what was stored.
            assertTrue(migrated.getClipMeta(), migrated.getClipMeta().contains("id=\"304\""));
            assertEquals("songs", migrated.getCategoryId());
        }
    }
}
