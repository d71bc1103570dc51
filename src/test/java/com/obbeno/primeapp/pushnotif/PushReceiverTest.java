/*
 * These tests drive push taps end to end by sending the notification-opened broadcast, idling the
 * main looper so the receiver runs, and then following the activities the app starts. The tap
 * helper builds that broadcast and puts the link inside the rich message title. The download
 * helper accepts the quality dialog and waits for the clip to finish downloading. Each test runs
 * inside an AppStart that is closed when the test ends, and the singletons are reset after every
 * test. Without that reset, state one test leaves behind could change what the next one sees.
 */
package com.obbeno.primeapp.pushnotif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obbeno.primeapp.AppReset;
import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.AppTutorialActivity;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.PlaylistActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.playback.Playback;
import com.obbeno.primeapp.xmlmodels.Clip;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.DownloadState;
import unnamed.QualityDialog;

/** A tapped push stores its link; the home screen then runs it: play, download or open a playlist. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, pass or fail, so that no singleton state set by one test reaches
        // the next.
        AppReset.singletons();
    }

    @Test
    public void playLinkOpensThePlayer() throws Exception {
        try (AppStart app = AppStart.start()) {
            // This first tap names a button and carries a download link. The check below expects
            // the player's clip to be 101, the id in the later play link, so it is the second
            // tap's link that gets played.
            tap("m-videos", "/download/cid=301", "myvideos");
            // a new install: the tutorial first, then the home screen runs the link
            app.reach(AppTutorialActivity.class).onBackPressed();
            app.reach(HomeActivity.class);
            // a plain tap later: its link is read without the button's campaign
            tap("m-play", "/play/cid=101", null);
            Activity player = app.reach(VideoNewActivity.class);
            // 101 is the cid in "/play/cid=101"; the player receives the clip as a serializable
            // "clip" extra.
            assertEquals("101", ((Clip) player.getIntent().getSerializableExtra("clip")).getId());
        }
    }

    @Test
    public void downloadLinksDownloadTheClips() throws Exception {
        try (AppStart app = AppStart.start()) {
            // A signed-in viewer and a Wi-Fi connection are set up before any tap, because the
            // downloads start as soon as the home screen handles each link.
            Playback.signedIn(app, "viewer@example.com");
            AppStart.network(ConnectivityManager.TYPE_WIFI, true);
            tap("m-download", "/download/cid=302/title=Slow%20River", null);
            app.reach(AppTutorialActivity.class).onBackPressed();
            // The title is passed still URL-encoded, as it appears in the link; the tile check
            // below expects it decoded, so "Slow%20River" shows as "Slow River".
            download(app, "302", "Slow%20River");
            // without a title the clip takes the catalogue's
            tap("m-untitled", "/download/cid=304", null);
            // The link for 304 has no title, so "Morning Raga" must come from the catalogue entry
            // for clip 304.
            download(app, "304", "Morning%20Raga");
            HomeActivity home = app.reach(HomeActivity.class);
            // The download tiles are searched on the home screen's last page.
            home.selectLastPage();
            for (String[] c : new String[][] {{"302", "Slow River"}, {"304", "Morning Raga"}}) {
                // The tile text is polled for up to 5000 ms, because the tile may appear or be
                // retitled after the download ends; the expected title doubles as the failure
                // message.
                assertTrue(c[1], app.runUntil(() -> {
                    View tile = Playback.downloadTile(home.getWindow().getDecorView(), c[0]);
                    return tile != null && ((TextView) tile.findViewById(R.id.tile_thumb_title)).getText().toString().equals(c[1]);
                }, 5000));
            }
        }
    }

    @Test
    public void openLinkOpensThePlaylist() throws Exception {
        try (AppStart app = AppStart.start()) {
            // The listid 401 becomes the id of the clip handed to the playlist screen; the other
            // link parts are not asserted here.
            tap("m-open", "/open/listid=401/listtype=episodes/start=0/end=10", null);
            app.reach(AppTutorialActivity.class).onBackPressed();
            Activity playlist = app.reach(PlaylistActivity.class);
            assertEquals("401", ((Clip) playlist.getIntent().getSerializableExtra("clip")).getId());
        }
    }

    @Test
    public void rateUsButtonOpensTheStorePage() {
        Application context = RuntimeEnvironment.getApplication();
        // The push bundle is empty, so there is no link; only the rate-us button id decides the
        // outcome.
        context.sendBroadcast(new Intent(PushManager.ACTION_NOTIFICATION_OPENED)
                .addCategory(context.getPackageName())
                .putExtra(PushManager.EXTRA_PUSH_MESSAGE, new Bundle())
                .putExtra(PushManager.EXTRA_NOTIFICATION_BUTTON_ID, context.getString(R.string.id_rate_us)));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so this loop drains every
        // activity started, in order, until null.
        for (Intent i = shadowOf(context).getNextStartedActivity(); i != null; i = shadowOf(context).getNextStartedActivity()) {
            started.add(i.getAction() + " " + i.getDataString());
        }
        // Passes only if one of the started activities is a VIEW of the store page for this app's
        // package; the whole list is printed on failure.
        assertTrue(started.toString(), started.contains(Intent.ACTION_VIEW + " market://details?id=com.obbeno.primeapp"));
    }

    /** The home screen runs the download link: the quality dialog, then the download to its end. */
    private static void download(AppStart app, String clipId, String title) {
        // The quality dialog is only looked for once the home screen is reached, since the home
        // screen is what handles the stored download link.
        app.reach(HomeActivity.class);
        assertTrue("no quality dialog", app.runUntil(() -> ShadowDialog.getLatestDialog() instanceof QualityDialog
                && ShadowDialog.getLatestDialog().isShowing(), AppStart.TIMEOUT_MS));
        // The positive button accepts the offered quality, which starts the download.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // The expected clip carries the id and title exactly as the test passed them, so the title
        // may still be URL-encoded, for example "Slow%20River".
        Clip clip = new Clip();
        clip.setId(clipId);
        clip.setTitle(title);
        assertTrue(clipId, Playback.reaches(app, clip, DownloadState.SUCCESSFUL));
    }

    /** The broadcast Urban Airship sends when the user taps a push (or its button) whose rich message's title holds the link. */
    private static void tap(String messageId, String link, String button) {
        Application context = RuntimeEnvironment.getApplication();
        Bundle push = new Bundle();
        push.putString(PushMessage.EXTRA_ALERT, "New for you");
        push.putString(PushMessage.EXTRA_RICH_PUSH_ID, messageId);
        // The link is wrapped as JSON in the rich title, e.g. {"link":"/play/cid=101"}.
        push.putString(PushMessage.EXTRA_RICH_PUSH_TITLE, "{\"link\":\"" + link + "\"}");
        // The category is the app's package name, and the button id is null for a plain tap on the
        // notification body.
        context.sendBroadcast(new Intent(PushManager.ACTION_NOTIFICATION_OPENED)
                .addCategory(context.getPackageName())
                .putExtra(PushManager.EXTRA_PUSH_MESSAGE, push)
                .putExtra(PushManager.EXTRA_NOTIFICATION_ID, 1)
                .putExtra(PushManager.EXTRA_NOTIFICATION_BUTTON_ID, button));
        // Idling runs the receiver before returning, so the link is stored by the time the caller
        // reaches the next activity.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
