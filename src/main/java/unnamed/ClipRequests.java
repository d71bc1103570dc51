/*
 * Fetches a clip by id with a GET, on a new thread each time. Both request methods record the
 * caller's looper first; the worker thread then uses the static sync client when the caller had
 * none and the static async client otherwise. requestClip passes the URL through rewriteCdnUrl,
 * while requestAsync uses the plain URL and also applies the retries and timeout. The sync path
 * holds the client's lock so that one request's signing, header changes and blocking get are not
 * interleaved with another's.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import android.os.Looper;

import com.obbeno.primeapp.app.ObbenoPrime;

public class ClipRequests {

    private static final String logTag = ClipRequests.class.getSimpleName();
    public static SyncHttpClient syncClient = new SyncHttpClient(false, 80, 443);
    private static AsyncHttpClient asyncClient = new AsyncHttpClient(false, 80, 443);

    public static void requestClip(final String id, final RequestParams params, final AsyncHttpResponseHandler listener) {
        final String url = ObbenoUtils.rewriteCdnUrl("https://backend.example/api/clip/" + id);
        // Taken here, on the caller's thread, because inside the new thread myLooper would
        // describe that thread instead.
        final Looper callerLooper = Looper.myLooper();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Callers without a looper cannot use the async client
                if (callerLooper == null) {
                    // The lock is held for the whole blocking get, so sync-path requests from
                    // different callers run one after another.
                    synchronized (syncClient) {
                        CryptoUtil.signUrl(syncClient, params, url);
                        syncClient.setUserAgent(ObbenoPrime.getInstance().getDeviceInfo());
                        syncClient.get(url, params, listener);
                    }

                } else {
                    // The async path takes no lock, so concurrent calls may change the shared
                    // client's user agent between another call's signing and its get.
                    CryptoUtil.signUrl(asyncClient, params, url);
                    asyncClient.setUserAgent(ObbenoPrime.getInstance().getDeviceInfo());
                    asyncClient.get(url, params, listener);

                }
            }
        }).start();
    }

    /**
     * Works like requestClip, but also applies the retries and timeout from ObbenoPrime before
     * sending.
     */
    public static void requestAsync(final String id, final RequestParams params, final AsyncHttpResponseHandler listener) {
        final Looper callerLooper = Looper.myLooper();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Callers without a looper cannot use the async client
                if (callerLooper == null) {
                    synchronized (syncClient) {
                        // buildClipUrl gives the unrewritten URL, for example id "42" yields the
                        // base plus "api/clip/42", and the same string is used for both signing
                        // and the get.
                        CryptoUtil.signUrl(syncClient, params, buildClipUrl(id));
                        syncClient.setUserAgent(ObbenoPrime.getInstance().getDeviceInfo());
                        syncClient.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
                        syncClient.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());
                        syncClient.get(buildClipUrl(id), params, listener);
                    }

                } else {
                    CryptoUtil.signUrl(asyncClient, params, buildClipUrl(id));
                    asyncClient.setUserAgent(ObbenoPrime.getInstance().getDeviceInfo());
                    asyncClient.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
                    asyncClient.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());
                    asyncClient.get(buildClipUrl(id), params, listener);

                }
            }
        }).start();
    }

    private static String buildClipUrl(String id) {
        return "https://backend.example/api/clip/" + id;
    }

    /**
     * Default params plus the clip id; the id is also part of the URL path.
     */
    public static RequestParams clipParams(String id) {
        RequestParams params = ObbenoUtils.buildDefaultParams();
        params.put("id", id);
        return params;
    }
}
