/*
 * Posts an analytics event string to the backend's batch endpoint on a new thread.
 * sendAnalyticsEvent adds the content to the default params and starts a thread that chooses the
 * sync or the async client, depending on whether that thread has a looper. Both clients are static
 * and shared by every caller, so the user agent, retries and timeout set on each call stay on the
 * client afterwards. Any exception raised while posting reaches the listener as onFailure with
 * status -1.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import android.os.Looper;

import com.obbeno.primeapp.app.ObbenoPrime;

public class AnalyticsRequests {
    private static final String logTag = AddressChecker.class.getSimpleName();
    /**
     * Both clients are created once for the class with ports 80 and 443 for http and https.
     */
    private static AsyncHttpClient asyncClient = new AsyncHttpClient(false, 80, 443);
    public static SyncHttpClient syncClient = new SyncHttpClient(false, 80, 443);

    public static void sendAnalyticsEvent(final String content, final AsyncHttpResponseHandler listener) {
        DebugLog.logWarningTag("Analytics#", "posting event");
        // The user agent set here is the device info, but the posting thread sets
        // ObbenoUtils.getUserAgent() on the client it uses just before it posts.
        asyncClient.setUserAgent(ObbenoPrime.getInstance().getDeviceInfo());
        final RequestParams params = ObbenoUtils.buildDefaultParams();
        params.put("content", content);
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Threads without a looper cannot use the async client
                    if (Looper.myLooper() == null) {

                        syncClient.setUserAgent(ObbenoUtils.getUserAgent());
                        syncClient.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
                        syncClient.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());
                        syncClient.post(buildBatchUrl(), params, listener);
                    } else {

                        asyncClient.setUserAgent(ObbenoUtils.getUserAgent());
                        asyncClient.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
                        asyncClient.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());
                        asyncClient.post(buildBatchUrl(), params, listener);
                    }
                }catch (Exception e){
                    DebugLog.logWarningTag("Analytics#" , "running post thread....."+e+"\n"+e.getMessage());
                    e.printStackTrace();
                    // Appending "" turns a null message into the text "null", so getBytes never
                    // runs on null and the listener always gets a body.
                    listener.onFailure(-1,null,(e.getMessage()+"").getBytes(), e);
                }

            }
        }).start();

    }

    /**
     * Builds the relative batch path: query params, then a nonce from the server-side time, then
     * rnd when it is non-empty, and last ath, a signature of the whole query with a leading slash.
     * The rnd step must come before signing so that rnd is covered by ath, and anything appended
     * after ath is not signed.
     */
    private static String buildBatchQuery() {
        String q = "api/analytics/addbatch?" + ObbenoUtils.getQueryParams()
                + "&nonce=" + ObbenoPrime.getInstance().getConfiguration().getTimeAtServer();

        String rnd = ObbenoPrime.getInstance().getRnd();
        if (rnd != null && !rnd.isEmpty()) {
            q += "&rnd=" + rnd;
        }

        q += "&ath=" + CryptoUtil.signString("/" + q);

        return q;
    }

    /**
     * Prefixes the backend base URL to a freshly built query and logs it.
     */
    private static String buildBatchUrl() {
        DebugLog.logWarningTag("Analytics#", "https://backend.example/" + buildBatchQuery());
        return "https://backend.example/" + buildBatchQuery();
    }

}
