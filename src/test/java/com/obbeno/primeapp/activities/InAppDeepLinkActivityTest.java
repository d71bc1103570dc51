/*
 * Checks how app links to the home path hand a stored link to the running home screen. The
 * deep-link activity turns the link query into a push token and a campaign on the ObbenoPrime
 * singleton, and the home screen later consumes both and opens the clip. The second test shows the
 * conversion directly and which URLs are ignored.
 */
package com.obbeno.primeapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.obbeno.primeapp.AppReset;
import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.app.ObbenoPrime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An app link to /home: the link it carries is run by the home screen's push handler (here: play clip 101). */
@RunWith(RobolectricTestRunner.class)
public class InAppDeepLinkActivityTest {

    @Test
    public void homeRunsTheStoredLink() throws Exception {
        try (AppStart app = AppStart.start()) {
            app.home();

            ObbenoPrime prime = ObbenoPrime.getInstance();
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apphost.example/home?link=_play_cid:101"))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            // The component is set from what the package manager resolves, so the intent is routed
            // by the manifest's browsable filter rather than by a class named in the test.
            link.setComponent(prime.getPackageManager().resolveActivity(link, 0).getComponentInfo().getComponentName());
            assertEquals(InAppDeepLinkActivity.class.getName(), link.getComponent().getClassName());
            app.open(link);

            // Waits until the fake server has seen the clip request, which is how the consumed
            // link shows up.
            assertTrue(app.runUntil(() -> app.server.requests().contains("GET /api/wapi/getclip"), AppStart.TIMEOUT_MS));
            assertEquals("", prime.getCampaign()); // consumed with its link
            assertNull(prime.getPushToken());
            app.reach(VideoNewActivity.class);
        }
    }

    @Test
    public void linkOnlyFromTheHomePath() throws Exception {
        ObbenoPrime prime = ObbenoPrime.getInstance();
        Robolectric.buildActivity(InAppDeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://apphost.example/other?link=_play_cid:101"))).setup();
        Robolectric.buildActivity(InAppDeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://apphost.example/home"))).setup();
        // Neither a path other than /home nor a /home link without a link parameter sets a push
        // token.
        assertNull(prime.getPushToken());
        Robolectric.buildActivity(InAppDeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://apphost.example/home?link=_open_listid:3_cid:101"))).setup();
        // Underscores become path slashes and colons become equals signs: _open_listid:3_cid:101
        // gives /open/listid=3/cid=101, and the first segment, open, becomes the campaign.
        assertEquals("/open/listid=3/cid=101", prime.getPushToken());
        assertEquals("open", prime.getCampaign());
        // Activities here are built without the harness, so singletons are reset by hand.
        AppReset.singletons();
    }
}
