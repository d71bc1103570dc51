package com.obbeno.primeapp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.SubscribePageActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;
import com.obbeno.primeapp.xmlmodels.Clip;

import unnamed.DownloadManager;
import unnamed.QualityDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 1, the play and download gate from the home screen's tiles: a free clip plays or downloads; a paid one opens
 * the subscribe page for an unsubscribed user.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGateTest extends BillingTestBase {

    @Test
    public void freeClipPlaysPaidClipOpensSubscribePage() {
        tapTile(FREE_CLIP);
        VideoNewActivity player = reach(VideoNewActivity.class);
        assertEquals(FREE_CLIP, ((Clip) player.getIntent().getSerializableExtra("clip")).getId());
        assertEquals(0, requests("/api/billing/getpackages"));
        player.finish();
        reach(com.obbeno.primeapp.activities.HomeActivity.class);

        tapTile(PAID_CLIP);
        SubscribePageActivity page = reach(SubscribePageActivity.class);
        assertEquals(1, requests("/api/billing/getpackages"));
        ListView packages = (ListView) page.findViewById(R.id.subscribe_payment_list);
        assertEquals(3, packages.getAdapter().getCount());
        assertTrue(user().isExpired());
    }

    @Test
    public void freeClipDownloadsPaidClipOpensSubscribePage() {
        tapTile(PAID_CLIP, R.id.tile_download_button);
        reach(SubscribePageActivity.class).finish();
        reach(com.obbeno.primeapp.activities.HomeActivity.class);
        assertNull(DownloadManager.getInstance().getStatus(tileClip(PAID_CLIP)));

        tapTile(FREE_CLIP, R.id.tile_download_button);
        // the download manager takes it: its first step asks for the download quality
        assertTrue(app.runUntil(() -> ShadowDialog.getLatestDialog() instanceof QualityDialog
                && ShadowDialog.getLatestDialog().isShowing(), AppStart.TIMEOUT_MS));
        assertEquals(1, requests("/api/billing/getpackages"));
    }
}
