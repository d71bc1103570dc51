/*
 * Taps tiles on the home screen as an unsubscribed e-mail user and tells the paths apart by the
 * server's request counts. The free clip opens the player, asks for its stream twice and fetches
 * the HLS playlist, without loading any packages. The paid clip opens the subscribe page, which
 * loads the packages once and shows the price point. The download buttons follow the same gate:
 * the paid one goes to the subscribe page, and the free one reaches the download manager's quality
 * dialog.
 */
package com.obbeno.primeapp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.SubscribePageActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.xmlmodels.Clip;

import java.util.ArrayList;
import java.util.List;

import unnamed.DownloadManager;
import unnamed.QualityDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 1, 2 and 8: the play and download gate from the home screen's tiles: a free clip plays, its stream asked
 * again while the server transcodes, or downloads; a paid one opens the subscribe page with the server's packages
 * and the price point for an unsubscribed user.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGateTest extends BillingTestBase {

    @Test
    public void freeClipPlaysPaidClipOpensSubscribePage() {
        app.tapTile(home, FREE_CLIP);
        VideoNewActivity player = app.reach(VideoNewActivity.class);
        assertEquals(FREE_CLIP, ((Clip) player.getIntent().getSerializableExtra("clip")).getId());
        // Waits until the player actually requests the clip's playlist, which shows the stream
        // address came back.
        assertTrue(app.runUntil(() -> app.server.requests().contains("GET /media/" + FREE_CLIP + "/" + FREE_CLIP + ".m3u8"),
                AppStart.TIMEOUT_MS));
        // Two getclip requests: the first reply reports the clip as transcoding and the stream is
        // asked for again.
        assertEquals(2, requests("/api/wapi/getclip"));
        // The free path never loads packages.
        assertEquals(0, requests("/api/billing/getpackages"));
        player.finish();
        // Closing the player and returning home first lets the next reach find the subscribe page
        // rather than the old player.
        app.reach(HomeActivity.class);

        app.tapTile(home, PAID_CLIP);
        SubscribePageActivity page = app.reach(SubscribePageActivity.class);
        assertEquals(1, requests("/api/billing/getpackages"));
        // The price point shown to an unsubscribed user.
        assertEquals("INR 99/month", ((TextView) page.findViewById(R.id.pkgTitle)).getText().toString());
        ListView list = (ListView) page.findViewById(R.id.subscribe_payment_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.pkgName)).getText().toString());
        }
        // The adapter's order matters: positions 1 and 2 are the ones CarrierPurchaseTest and
        // PlayStoreTest select.
        assertEquals(List.of("Demo Mobile: INR 99 for 30 days", "Demo Mobile: INR 29 for 7 days",
                "Google Play: INR 99 per month"), names);
        assertTrue(user().isExpired());
    }

    @Test
    public void freeClipDownloadsPaidClipOpensSubscribePage() {
        // The paid tile's download button opens the subscribe page instead of downloading, so the
        // download manager has no status for that clip.
        app.tile(home, PAID_CLIP).findViewById(R.id.tile_download_button).performClick();
        app.reach(SubscribePageActivity.class).finish();
        app.reach(HomeActivity.class);
        assertNull(DownloadManager.getInstance().getStatus((Clip) app.tile(home, PAID_CLIP).getTag(R.id.clip_tag)));

        app.tile(home, FREE_CLIP).findViewById(R.id.tile_download_button).performClick();
        // the download manager takes it: its first step asks for the download quality
        assertTrue(app.runUntil(() -> ShadowDialog.getLatestDialog() instanceof QualityDialog
                && ShadowDialog.getLatestDialog().isShowing(), AppStart.TIMEOUT_MS));
        // The count stays at 1 from the paid tile, so the free download loads no packages.
        assertEquals(1, requests("/api/billing/getpackages"));
    }
}
