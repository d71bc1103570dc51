package com.obbeno.primeapp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.SubscribePageActivity;
import com.obbeno.primeapp.activities.VideoNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1, the play gate from the home screen's tiles: a free clip plays; a paid one opens the subscribe page. */
@RunWith(RobolectricTestRunner.class)
public class PlayGateTest extends BillingTestBase {

    @Test
    public void freeClipPlaysPaidClipOpensSubscribePage() {
        tapTile(FREE_CLIP);
        VideoNewActivity player = reach(VideoNewActivity.class);
        assertEquals(FREE_CLIP, ((com.obbeno.primeapp.xmlmodels.Clip) player.getIntent().getSerializableExtra("clip")).getId());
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
}
