/*
 * Tests offline playback through the app's local server on port 8953. The first test downloads
 * clip 301, takes the device off the network and plays the clip from My Videos. It requires
 * playback to finish with no media or DRM requests to the backend from that point on. The second
 * test plants a 16-byte key under dk.900 and a 50,000-byte file, opens VideoActivity on the file
 * and calls the local server directly. A correct signature gets the key, while a changed
 * signature, another clip id, a path leaving the folder and a missing file are refused, and byte
 * ranges come back as 206 with the right slices.
 */
package com.obbeno.primeapp.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;
import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.VideoActivity;
import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.xmlmodels.Clip;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.CryptoUtil;
import unnamed.DownloadManager;
import unnamed.DownloadState;
import unnamed.ObbenoUtils;
import unnamed.StorageUtil;

/** A downloaded clip plays offline through the local key server on 127.0.0.1:8953. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePlayerTest {

    @Test
    public void playsADownloadedClipOfflineWithItsStoredKey() throws Exception {
        try (AppStart app = AppStart.start()) {
            Playback.signedIn(app, "viewer@example.com");
            HomeActivity home = Playback.home(app);
            Clip song = Playback.download(app, home, "301");
            assertTrue(Playback.reaches(app, song, DownloadState.SUCCESSFUL));
            // Passes false where the other tests pass true, which takes Wi-Fi down before
            // playback.
            AppStart.network(android.net.ConnectivityManager.TYPE_WIFI, false);
            // Only requests logged after this mark are checked below, so those made by the
            // download itself do not count.
            int before = app.server.requests().size();

            home.selectLastPage();
            int[] at = new int[1];
            assertTrue(app.runUntil(() -> Playback.downloadGrid(home.getWindow().getDecorView(), "301", at) != null, 5000));
            // Registered before the tap, because the player may finish before the test could look
            // it up.
            AtomicReference<VideoActivity> player = Playback.created(VideoActivity.class);
            Playback.downloadGrid(home.getWindow().getDecorView(), "301", at).performItemClick(null, at[0], 0);
            assertTrue(app.runUntil(() -> player.get() != null, AppStart.TIMEOUT_MS));
            TextView status = (TextView) player.get().findViewById(R.id.video_status);
            // played to the end (the media decrypts with the key the local server gave), then closed
            assertTrue(app.runUntil(() -> player.get().isFinishing() || status.getText().toString().startsWith("Unable"),
                    AppStart.TIMEOUT_MS));
            assertTrue(status.getText().toString(), player.get().isFinishing());
            assertEquals("Finished", status.getText().toString());
            for (String request : app.server.requests().subList(before, app.server.requests().size())) {
                // Nothing sent after the network went down may reach the media or DRM endpoints.
                assertFalse(request, request.contains("/media/") || request.contains("/appsdrm/"));
            }
        }
    }

    @Test
    public void localServerChecksTheKeySignatureAndServesRanges() throws Exception {
        try (AppStart app = AppStart.start()) {
            String dir = DownloadManager.getInstance().getClipStore().getDownloadDir();
            // A 16-character ASCII string gives exactly the 16-byte key that is stored.
            byte[] key = "0123456789abcdef".getBytes("UTF-8");
            StorageUtil.saveSecure("dk.900", CryptoUtil.encodeBytesToBase64(key));
            byte[] media = new byte[50000];
            Arrays.fill(media, (byte) 7);
            // The single differing byte at offset 40000 makes the range check below sensitive to
            // an off-by-one start.
            media[40000] = 9;
            Files.write(new File(dir + "900.3gp").toPath(), media);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                    .putExtra("video_url", dir + "900.3gp").putExtra("clip_title", "Nine");
            // The direct requests below are made while this player is open; the last assert checks
            // that it is still open.
            VideoActivity player = (VideoActivity) app.open(intent);

            // The signature is the MD5 hex of login token, clip id and API key joined in that
            // order, and the server has to compute the same value.
            String sig = ObbenoUtils.md5Hex(ObbenoPrime.getInstance().getLoginToken() + "900" + ObbenoPrime.getInstance().getApiKey());
            assertArrayEquals(key, get("/api/getkey?cid=900&sig=" + sig, null, 200));
            get("/api/getkey?cid=900&sig=" + sig.replace(sig.charAt(0), sig.charAt(0) == 'a' ? 'b' : 'a'), null, 403);
            get("/api/getkey?cid=901&sig=" + sig, null, 403);
            get("/../900.3gp", null, 403);
            get("/nothing.3gp", null, 404);
            // The open-ended range 40000- returns the last 10,000 bytes, starting with the single
            // 9.
            assertArrayEquals(Arrays.copyOfRange(media, 40000, 50000), get("/900.3gp", "bytes=40000-", 206));
            // HTTP ranges are inclusive, so 100-199 is 100 bytes: media[100] to media[199].
            assertArrayEquals(Arrays.copyOfRange(media, 100, 200), get("/900.3gp", "bytes=100-199", 206));
            // The player must still be running after all these requests.
            assertFalse(player.isFinishing());
        }
    }

    private static byte[] get(String path, String range, int status) throws Exception {
        // Uses localhost, the same host the playlist's key URI names.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8953" + path).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        try {
            assertEquals(path, status, c.getResponseCode());
            // The body is read only for a status under 300; for error statuses
            // HttpURLConnection.getInputStream throws, so null is returned.
            return status < 300 ? c.getInputStream().readAllBytes() : null;
        } finally {
            c.disconnect();
        }
    }
}
