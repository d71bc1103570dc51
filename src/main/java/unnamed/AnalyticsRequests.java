package unnamed;

import android.os.Looper;

import com.obbeno.primeapp.app.ObbenoPrime;

/**
 * Posts analytics event content to the addbatch endpoint from a worker thread.
 */
public class AnalyticsRequests {
    private static final String logTag = AddressChecker.class.getSimpleName();
    private static afd asyncClient = new afd(false, 80, 443);
    public static aft syncClient = new aft(false, 80, 443);

    public static void sendAnalyticsEvent(final String content, final aff listener) {
        AppLogger.logWarningTag("Analytics#", "posting event");
        asyncClient.a(ObbenoPrime.getInstance().getDeviceInfo());
        final afp params = ObbenoUtils.buildDefaultParams();
        params.b("content", content);
        // The new thread has no Looper, so the syncClient branch runs.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Threads without a looper cannot use the async client
                    if (Looper.myLooper() == null) {

                        syncClient.a(ObbenoUtils.getUserAgent());
                        syncClient.a(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
                        syncClient.c(ObbenoPrime.getInstance().getHttpTimeout());
                        syncClient.b(buildBatchUrl(), params, listener);
                    } else {

                        asyncClient.a(ObbenoUtils.getUserAgent());
                        asyncClient.a(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
                        asyncClient.c(ObbenoPrime.getInstance().getHttpTimeout());
                        asyncClient.b(buildBatchUrl(), params, listener);
                    }
                }catch (Exception e){
                    AppLogger.logWarningTag("Analytics#" , "running post thread....."+e+"\n"+e.getMessage());
                    e.printStackTrace();
                    listener.a(-1,null,(e.getMessage()+"").getBytes(),e);
                }

            }
        }).start();

    }

    /**
     * Order matters: the ath value signs "/" plus everything built before it, so it must be
     * appended last. For example, if q is "api/analytics/addbatch?x=1&nonce=5", ath signs
     * "/api/analytics/addbatch?x=1&nonce=5". rnd is added only when it is non-empty.
     */
    private static String buildBatchQuery() {
        String q = "api/analytics/addbatch?" + ObbenoUtils.getQueryParams()
                + "&nonce=" + ObbenoPrime.getInstance().getConfiguration().getTimeAtServer();

        String rnd = ObbenoPrime.getInstance().getCampaignSource();
        if (rnd != null && !rnd.isEmpty()) {
            q += "&rnd=" + rnd;
        }

        q += "&ath=" + CryptoUtil.signString("/" + q);

        return q;
    }

    /**
     * buildBatchQuery runs once for the log and once for the return, so nonce and ath are computed
     * twice.
     */
    private static String buildBatchUrl() {
        AppLogger.logWarningTag("Analytics#", "https://backend.example/" + buildBatchQuery());
        return "https://backend.example/" + buildBatchQuery();
    }

}
