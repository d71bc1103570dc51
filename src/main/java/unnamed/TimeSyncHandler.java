package unnamed;

import android.text.TextUtils;

import com.obbeno.primeapp.app.ObbenoPrime;

import org.apache.http.Header;

/**
 * Fetches the current time from the backend.
 */
public class TimeSyncHandler extends aff {

    private static final String logTag = TimeSyncHandler.class.getSimpleName();
    private afd asyncClient;

    private aff listener;
    /**
     * When true, a success parses the body as a long and stores it through updateTimestamp. Parse
     * errors are dropped, and the listener is not called.
     */
    private boolean runInBackground = false;

    public TimeSyncHandler() {

        ObbenoPrime obbenoPrime = ObbenoPrime.getInstance();
        asyncClient = new afd(false, 80, 443);
        asyncClient.a(obbenoPrime.getDeviceInfo());
        // Uses a fixed 3 retries and a 30000 ms timeout, not the ObbenoPrime settings used by the
        // other handlers.
        asyncClient.a(3, 30000);
        asyncClient.c(30000);
    }

    /**
     * Invokes the backend request
     */
    public void fetchTime(aff listener) {
        // Timing starts here. It stops on success, and on failure only outside background mode.
        PerformanceStats.getInstance().startTiming("api.time", System.currentTimeMillis());
        this.listener = listener;
        sendTimeRequest();
    }

    private void sendTimeRequest() {

        // Plain params with no defaults and no URL signing, unlike the other requests.
        afp params = new afp();
        params.b("appid", "vplus_android");
        params.b("ver", "1.1");

        AppLogger.logWarningTag(logTag, "url:" + "https://backend.example/api/exttime");


        asyncClient.a("https://backend.example/api/exttime", params, this);

    }



    @Override
    public void a(int i, Header[] headers, byte[] bitmap) {
        PerformanceStats.getInstance().stopTiming("api.time", System.currentTimeMillis());
        AppLogger.logVerboseTag("timing","api.time: "+PerformanceStats.getInstance().getSummary("api.time"));

        String response = new String(bitmap);

        // An empty body calls neither listener callback, so the caller gets no reply.
        if (TextUtils.isEmpty(response) == false) {
            if (runInBackground == true) {
                try {
                    long serverTime = Long.parseLong(response);
                    ObbenoPrime.getInstance().getConfiguration().updateTimestamp(serverTime);
                    AppLogger.logVerboseTag(logTag, "set time in the background: " + serverTime);
                } catch (Exception e) {

                }
            } else {

                try {
                    if (TextUtils.isEmpty(response) == false) {
                        this.listener.a(i, headers, bitmap);
                    } else {
                        RuntimeException ex = new RuntimeException("no content");
                        this.listener.a(i, headers, bitmap, ex);
                    }
                } catch (Exception e) {
                    AppLogger.logWarningTagWithError(logTag, "", e);
                    RuntimeException ex = new RuntimeException(e);
                    this.listener.a(i, headers, bitmap, ex);
                }
            }



        }
        AppLogger.logWarningTag(logTag, "response:" + response);
    }

    @Override
    public void a(int i, Header[] headers, byte[] bitmap, Throwable e) {
        // In background mode a failure is only logged, and the cached time stays in use.
        if (runInBackground == true) {
            AppLogger.logDebugTag(logTag, "time API failed, but ignored, using cached time: " + e);
        } else {
            PerformanceStats.getInstance().stopTiming("api.time", System.currentTimeMillis());
            listener.a(i, headers, bitmap, e);
        }
    }
}
