/*
 * Fetches the server time from the time endpoint with a fixed appid and version. fetchTime starts
 * an "api.time" timing, stores the listener and sends the GET; onSuccess stops the timing and then
 * either stores the parsed time in the configuration (background mode) or forwards the body to the
 * listener. runInBackground chooses the mode and starts false.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import android.text.TextUtils;

import com.obbeno.primeapp.app.ObbenoPrime;

import org.apache.http.Header;

public class TimeSyncHandler extends AsyncHttpResponseHandler {

    private static final String logTag = TimeSyncHandler.class.getSimpleName();
    private AsyncHttpClient asyncClient;

    private AsyncHttpResponseHandler listener;
    private boolean runInBackground = false;

    public TimeSyncHandler() {

        ObbenoPrime obbenoPrime = ObbenoPrime.getInstance();
        asyncClient = new AsyncHttpClient(false, 80, 443);
        asyncClient.setUserAgent(obbenoPrime.getDeviceInfo());
        // Uses a fixed 3 retries and a 30000 ms timeout, not the ObbenoPrime settings used by the
        // other handlers.
        asyncClient.setMaxRetriesAndTimeout(3, 30000);
        asyncClient.setTimeout(30000);
    }

    /**
     * Invokes the backend request
     */
    public void fetchTime(AsyncHttpResponseHandler listener) {
        // The timing begins before the request and is stopped in onSuccess, or in onFailure
        // outside background mode.
        PerformanceStats.getInstance().startTiming("api.time", System.currentTimeMillis());
        this.listener = listener;
        sendTimeRequest();
    }

    private void sendTimeRequest() {

        // A fresh RequestParams without the shared defaults or signing; only appid and ver are
        // sent.
        RequestParams params = new RequestParams();
        params.put("appid", "vplus_android");
        params.put("ver", "1.1");

        DebugLog.logWarningTag(logTag, "url:" + "https://backend.example/api/exttime");


        asyncClient.get("https://backend.example/api/exttime", params, this);

    }



    @Override
    public void onSuccess(int i, Header[] headers, byte[] bitmap) {
        PerformanceStats.getInstance().stopTiming("api.time", System.currentTimeMillis());
        DebugLog.logVerboseTag("timing","api.time: "+PerformanceStats.getInstance().getSummary("api.time"));

        String response = bitmap == null ? "" : new String(bitmap);

        // A null or empty body is reported to the listener as a failure outside background mode.
        if (TextUtils.isEmpty(response) == false || runInBackground == false) {
            if (runInBackground == true) {
                try {
                    // The body must be a plain decimal number such as "12345"; anything else
                    // throws, is ignored, and leaves the stored time unchanged.
                    long serverTime = Long.parseLong(response);
                    ObbenoPrime.getInstance().getConfiguration().updateTimestamp(serverTime);
                    DebugLog.logVerboseTag(logTag, "set time in the background: " + serverTime);
                } catch (Exception e) {

                }
            } else {

                try {
                    if (TextUtils.isEmpty(response) == false) {
                        this.listener.onSuccess(i, headers, bitmap);
                    } else {
                        RuntimeException ex = new RuntimeException("no content");
                        this.listener.onFailure(i, headers, bitmap, ex);
                    }
                } catch (Exception e) {
                    DebugLog.logWarningTagWithError(logTag, "", e);
                    RuntimeException ex = new RuntimeException(e);
                    this.listener.onFailure(i, headers, bitmap, ex);
                }
            }



        }
        DebugLog.logWarningTag(logTag, "response:" + response);
    }

    @Override
    public void onFailure(int i, Header[] headers, byte[] bitmap, Throwable e) {
        // In background mode a failure is only logged, the listener is not called, and the timing
        // is left running.
        if (runInBackground == true) {
            DebugLog.logDebugTag(logTag, "time API failed, but ignored, using cached time: " + e);
        } else {
            PerformanceStats.getInstance().stopTiming("api.time", System.currentTimeMillis());
            listener.onFailure(i, headers, bitmap, e);
        }
    }
}
