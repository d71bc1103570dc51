package unnamed;

import android.os.Looper;

import com.obbeno.primeapp.app.ObbenoPrime;

/**
 * Static helpers that send clip requests. Each call starts a new worker thread.
 */
public class ClipRequests {

    private static final String logTag = ClipRequests.class.getSimpleName();
    /**
     * This client is public and shared by every caller and thread. Settings applied to it before a
     * send stay on it for later sends.
     */
    public static aft syncClient = new aft(false, 80, 443);
    private static afd asyncClient = new afd(false, 80, 443);

    public static void requestClip(final String id, final afp params, final aff listener) {
        // requestClip always passes the URL through rewriteCdnUrl, while requestAsync uses the
        // plain address from buildClipUrl.
        final String url = ObbenoUtils.rewriteCdnUrl("https://backend.example/api/clip/" + id);
        // A newly created Thread has no Looper, so run() takes the syncClient branch.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Threads without a looper cannot use the async client
                if (Looper.myLooper() == null) {
                    CryptoUtil.signUrl(syncClient, params, url);
                    syncClient.a(ObbenoPrime.getInstance().getDeviceInfo());
                    syncClient.a(url, params, listener);

                } else {
                    CryptoUtil.signUrl(asyncClient, params, url);
                    asyncClient.a(ObbenoPrime.getInstance().getDeviceInfo());
                    asyncClient.a(url, params, listener);

                }
            }
        }).start();
    }

    /**
     * Works like requestClip, but also applies the retries and timeout from ObbenoPrime before
     * sending.
     */
    public static void requestAsync(final String id, final afp params, final aff listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Threads without a looper cannot use the async client
                if (Looper.myLooper() == null) {
                    CryptoUtil.signUrl(syncClient, params, buildClipUrl(id));
                    syncClient.a(ObbenoPrime.getInstance().getDeviceInfo());
                    syncClient.a(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
                    syncClient.c(ObbenoPrime.getInstance().getHttpTimeout());
                    syncClient.a(buildClipUrl(id), params, listener);

                } else {
                    CryptoUtil.signUrl(asyncClient, params, buildClipUrl(id));
                    asyncClient.a(ObbenoPrime.getInstance().getDeviceInfo());
                    asyncClient.a(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
                    asyncClient.c(ObbenoPrime.getInstance().getHttpTimeout());
                    asyncClient.a(buildClipUrl(id), params, listener);

                }
            }
        }).start();
    }

    private static String buildClipUrl(String id) {
        return "https://backend.example/api/clip/" + id;
    }

    /**
     * The default params plus the clip id under the key "id".
     */
    public static afp clipParams(String id) {
        afp params = ObbenoUtils.buildDefaultParams();
        params.b("id", id);
        return params;
    }
}
