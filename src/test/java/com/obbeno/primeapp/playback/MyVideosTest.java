/*
 * Drives My Videos end to end. Clip 101 downloads, while clip 103 fails because its media paths
 * answer 500; the failures are then cleared and the grid on the home screen's last page is
 * searched. Tapping the failed tile offers Resume, which finishes that download. Tapping the
 * finished tile opens VideoActivity with the category's list. A long press and confirm removes the
 * file, the database row and the status of that clip only. Playback.downloadGrid returns the grid
 * and writes the clip's position into a one-element array, which the taps then use.
 */
package com.obbeno.primeapp.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.VideoActivity;
import com.obbeno.primeapp.xmlmodels.Clip;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import unnamed.DatabaseHelperHolder;
import unnamed.DownloadManager;
import unnamed.DownloadState;

/** My Videos lists the downloads by category; a tap plays or resumes by state, a long press deletes. */
@RunWith(RobolectricTestRunner.class)
public class MyVideosTest {

    @Test
    public void listsPlaysResumesAndDeletes() throws Exception {
        try (AppStart app = AppStart.start()) {
            Playback.signedIn(app, "viewer@example.com");
            HomeActivity home = Playback.home(app);
            // Set before either download starts, so every media request for clip 103 fails and
            // clip 101 is unaffected.
            app.server.fail("/media/103/", 500);
            Clip first = Playback.download(app, home, "101");
            Clip second = Playback.download(app, home, "103");
            assertTrue(Playback.reaches(app, first, DownloadState.SUCCESSFUL));
            assertTrue(Playback.reaches(app, second, DownloadState.ERROR));
            // Cleared only once 103 has reached ERROR, so that the Resume below can succeed.
            app.server.clearFailures();

            home.selectLastPage();
            // A one-element array serves as the out-parameter that downloadGrid fills with the
            // clip's index, and it can be read from inside the lambda.
            int[] at = new int[1];
            // The grid may not exist yet after the page switch, so the search is retried for up to
            // 5 seconds.
            assertTrue(app.runUntil(() -> Playback.downloadGrid(home.getWindow().getDecorView(), "103", at) != null, 5000));
            GridView grid = Playback.downloadGrid(home.getWindow().getDecorView(), "103", at);

            // a failed download: the tap offers to resume it
            grid.performItemClick(null, at[0], 0);
            AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Resume", resume.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(Playback.reaches(app, second, DownloadState.SUCCESSFUL));

            // a finished one plays, with the category's downloads as its list
            AtomicReference<VideoActivity> player = Playback.created(VideoActivity.class);
            Playback.downloadGrid(home.getWindow().getDecorView(), "101", at).performItemClick(null, at[0], 0);
            assertTrue(app.runUntil(() -> player.get() != null, AppStart.TIMEOUT_MS));
            Intent intent = player.get().getIntent();
            assertTrue(intent.getBooleanExtra("multiple_videos", false));
            // current_index picks the entry in the video_url list, and that entry must be clip
            // 101's downloaded file path; the default of -1 would throw if the extra were missing.
            assertEquals(first.getDes(), intent.getStringArrayListExtra("video_url").get(intent.getIntExtra("current_index", -1)));
            // Returns to the home screen before the grid is looked up again for the delete.
            app.reach(HomeActivity.class);

            // a long press deletes: files, key and row
            GridView movies = Playback.downloadGrid(home.getWindow().getDecorView(), "101", at);
            // The count is taken before the delete, so the check below proves that exactly one
            // tile is gone.
            int count = movies.getAdapter().getCount();
            // The listener is called directly with a null view, just as the item clicks above pass
            // null.
            movies.getOnItemLongClickListener().onItemLongClick(movies, null, at[0], 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idles the app so the effects of the deletion are in place before the checks.
            AppStart.idle();
            assertEquals(count - 1, movies.getAdapter().getCount());
            assertFalse(new File(first.getDes()).exists());
            assertNull(DatabaseHelperHolder.getInstance().getHelper().getClipDao().queryForId("101"));
            assertNull(DownloadManager.getInstance().getStatus(first));
            // The other clip's status must survive, which shows that the delete touched only clip
            // 101.
            assertNotNull(DownloadManager.getInstance().getStatus(second));
        }
    }
}
