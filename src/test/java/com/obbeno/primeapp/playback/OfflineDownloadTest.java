/*
 * Exercises downloads started from home tiles against the test server. The first test downloads
 * clips 101 and 301 back to back. It checks their order, the progress, the files written (media,
 * playlist, thumbnail), the encrypted key in shared preferences, the category lists, the unwatched
 * marker and the last analytics event. The second shows that choosing HD and ticking the remember
 * box sends a later download straight to the profile-4 playlist with no new dialog. The third
 * makes one media file fail and checks that retries are bounded and that the tile shows the failed
 * label. Progress collects progress events into a list the first test reads.
 */
package com.obbeno.primeapp.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.CustomEvent;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import unnamed.ClipDownloader;
import unnamed.CryptoUtil;
import unnamed.DownloadListener;
import unnamed.DownloadManager;
import unnamed.DownloadState;
import unnamed.StorageUtil;

/** Two clips downloaded from their home tiles, the second queued behind the first; a failing one gives up. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {

    @Test
    public void downloadsTwoClipsFromTheirTiles() throws Exception {
        try (AppStart app = AppStart.start()) {
            Playback.signedIn(app, "viewer@example.com");
            HomeActivity home = Playback.home(app);
            final List<long[]> progress = new ArrayList<>();
            // Registered before any download starts, so the earliest progress events are recorded
            // too.
            DownloadManager.getInstance().addListener(new Progress(progress));

            Clip movie = Playback.download(app, home, "101");
            Clip song = Playback.download(app, home, "301");
            assertTrue(app.server.requests().toString(), Playback.reaches(app, movie, DownloadState.SUCCESSFUL));
            assertTrue(Playback.reaches(app, song, DownloadState.SUCCESSFUL));

            // the song's media was fetched only after the movie's
            List<String> log = app.server.requests();
            // Uses lastIndexOf for the movie and indexOf for the song, so every fetch of the
            // movie's segment must come before the first fetch of the song's, which shows the
            // second download waited.
            assertTrue(log.toString(), log.lastIndexOf("GET /media/101/101_2.ts") < log.indexOf("GET /media/301/301_2.ts"));
            // progress reached the whole file
            long[] last = progress.get(progress.size() - 1);
            // The last event holds {downloaded, total}; equal values mean the whole file arrived.
            assertEquals(last[1], last[0]);

            String dir = DownloadManager.getInstance().getClipStore().getDownloadDir();
            File media = new File(dir + "101.3gp");
            assertEquals(media.getPath(), movie.getDes());
            // Compares the saved media byte for byte with what the server returns for the same
            // path.
            assertArrayEquals(fetch("http://i.cdn.media.example:8081/media/101/101_2.ts"), Files.readAllBytes(media.toPath()));
            String playlist = new String(Files.readAllBytes(new File(dir + "101.m3u8").toPath()), StandardCharsets.UTF_8);
            // The key URI must point at the local key server with cid=101 and a sig of 32 hex
            // digits; (?s) lets .* run across line breaks.
            assertTrue(playlist, playlist.matches("(?s).*URI=\"http://localhost:8953/api/getkey\\?cid=101&[^\"]*sig=[0-9a-f]{32}\".*"));
            // The media entry is the bare file name on its own line, relative to the playlist's
            // folder.
            assertTrue(playlist, playlist.contains("\n101.3gp\n"));
            assertTrue(new File(dir + "101.thumb").length() > 0);
            // the key is kept encrypted, and is the clip's key
            String stored = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("dk.101", "");
            // The raw preference value must be non-empty and must differ from what loadSecure
            // returns, so it is not the key in the clear.
            assertTrue(!stored.isEmpty() && !stored.equals(StorageUtil.loadSecure("dk.101")));
            // The decoded key is exactly 16 bytes.
            assertEquals(16, CryptoUtil.decodeBase64ToBytes(StorageUtil.loadSecure("dk.101")).length);
            // stored, listed by category, and new on the home screen
            assertEquals(DownloadState.SUCCESSFUL, DownloadManager.getInstance().getStatus(movie));
            assertTrue(DownloadManager.getInstance().getClipsByCategory("movies").contains(movie));
            assertTrue(DownloadManager.getInstance().getClipsByCategory("songs").contains(song));
            assertTrue(home.getSharedPreferences("unwatched_videos_count", Context.MODE_PRIVATE).contains("301"));
            // and Urban Airship's analytics were handed its "saved" event
            List<CustomEvent> events = UAirship.shared().getAnalytics().getEvents();
            assertEquals("saved", events.get(events.size() - 1).name);
            // The value is the id of the last download, 301.
            assertEquals("301", events.get(events.size() - 1).value);
        }
    }

    @Test
    public void aRememberedQualityIsTheOneLaterDownloadsTake() throws Exception {
        try (AppStart app = AppStart.start()) {
            Playback.signedIn(app, "viewer@example.com");
            HomeActivity home = Playback.home(app);
            Dialog dialog = Playback.qualityDialog(app, app.tile(home, "101").findViewById(R.id.tile_download_button), "101");
            dialog.findViewById(R.id.switchButton).performClick(); // HD, the config's profile 4
            dialog.findViewById(R.id.cbChooseDefault).performClick(); // and remember it
            // Confirms the dialog with both choices set.
            dialog.findViewById(R.id.positiveButton).performClick();
            // A request for the profile-4 playlist proves that HD was used.
            assertTrue(app.runUntil(() -> app.server.requests().contains("GET /media/101/101_4.m3u8"), AppStart.TIMEOUT_MS));

            // the next download asks nothing and takes HD too
            app.tile(home, "301").findViewById(R.id.tile_download_button).performClick();
            assertTrue(app.runUntil(() -> app.server.requests().contains("GET /media/301/301_4.m3u8"), AppStart.TIMEOUT_MS));
            // The latest dialog is still the first one, so the second tap opened no quality
            // dialog.
            assertTrue(ShadowDialog.getLatestDialog() == dialog);
        }
    }

    @Test
    public void failingMediaIsRetriedThenFails() throws Exception {
        try (AppStart app = AppStart.start()) {
            Playback.signedIn(app, "viewer@example.com");
            HomeActivity home = Playback.home(app);
            // Only this one media path fails; the other requests for clip 302 are still served.
            app.server.fail("/media/302/302_2.ts", 500);
            Clip song = Playback.download(app, home, "302");
            assertTrue(Playback.reaches(app, song, DownloadState.ERROR));
            long tries = app.server.requests().stream().filter(r -> r.equals("GET /media/302/302_2.ts")).count();
            // Accepts 2 to 6 fetches: more than one proves a retry, and at most six shows that
            // retrying stops.
            assertTrue("media tried " + tries + " times", tries > 1 && tries <= 6);
            // My Videos is on the home screen's last page, where the failed tile is shown.
            home.selectLastPage();
            assertTrue(app.runUntil(() -> {
                View tile = Playback.downloadTile(home.getWindow().getDecorView(), "302");
                // Waits up to 5 seconds for the tile to be built and for its size label to read
                // "Download Failed".
                return tile != null && ((TextView) tile.findViewById(R.id.tile_sizeInMB)).getText().toString().equals("Download Failed");
            }, 5000));
        }
    }

    /**
     * A plain GET; disconnect runs in finally, so the connection is released even when the read
     * throws.
     */
    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            return c.getInputStream().readAllBytes();
        } finally {
            c.disconnect();
        }
    }

    /** Records each progress event (downloaded, total). */
    static final class Progress implements DownloadListener {
        /**
         * The test's own list, held by reference, so the events added here are visible to the
         * test.
         */
        private final List<long[]> events;

        Progress(List<long[]> events) {
            this.events = events;
        }

        @Override
        public void onProgress(long downloaded, long total, ClipDownloader task) {
            // Each call appends a new two-element array with downloaded first and total second.
            events.add(new long[] {downloaded, total});
        }

        /**
         * The tests need none of the remaining callbacks, so they do nothing.
         */
        @Override
        public void onStarted(ClipDownloader task) {
        }

        @Override
        public void onPaused(ClipDownloader task) {
        }

        @Override
        public void onDecrypting(ClipDownloader task) {
        }

        @Override
        public void onDeleted(ClipDownloader task) {
        }

        @Override
        public void onStatusChanged(DownloadState state, ClipDownloader task) {
        }
    }
}
