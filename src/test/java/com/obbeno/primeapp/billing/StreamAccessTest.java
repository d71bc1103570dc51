package com.obbeno.primeapp.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.loopj.android.http.AsyncHttpResponseHandler;

import com.obbeno.primeapp.AppStart;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ClipAccessClient;

/**
 * Stream access's error path (its transcoding retry, from a free clip's tile: PlayGateTest): the server refuses a
 * paid clip to a user who has not paid, and the client hands on its error.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamAccessTest extends BillingTestBase {

    /** The reply body the client hands on, or "failure: ..." */
    private String access(String clipId) {
        AtomicReference<String> result = new AtomicReference<>();
        ClipAccessClient client = new ClipAccessClient();
        client.requestClip(client.createClipParams(clipId), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] body) {
                result.set(new String(body));
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] body, Throwable e) {
                result.set("failure: " + e.getMessage());
            }
        });
        assertTrue(app.runUntil(() -> result.get() != null, AppStart.TIMEOUT_MS));
        return result.get();
    }

    @Test
    public void paidClipNeedsAPaidUser() {
        assertEquals("failure: Error", access(PAID_CLIP));
        billing().markPaid(USER, 30);
        assertTrue(access(PAID_CLIP).contains("<hlsfile>" + PAID_CLIP + ".m3u8</hlsfile>"));
    }
}
