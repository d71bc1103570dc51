/*
 * Sends ad-server GET requests through one shared static HTTP client and builds the query
 * parameters for video and interstitial ad calls. Before each send, the user agent, retry count
 * and timeouts are applied again from the app singleton, so configuration changes reach the next
 * request. The parameter builders start from the common default parameters and add ad-specific
 * fields.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;

/**
 * make ad request calls through this class
 *
 */
public class AdRequests {
    /**
     * Both send methods use this client; the arguments leave response-exception fixing off and use
     * ports 80 and 443 for http and https.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

    public static void sendAdRequest(String requestedUrl, RequestParams params, AsyncHttpResponseHandler handler) {
        client.setUserAgent(ObbenoPrime.getInstance().getDeviceInfo());
        // The first argument is the retry count and the second is the pause between retries.
        // setTimeout then uses the same value for the connection and response timeouts.
        client.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(), ObbenoPrime.getInstance().getHttpTimeout());
        client.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());
        client.get(requestedUrl, params, handler);
    }

    public static void sendAdRequest(String requestedUrl, AsyncHttpResponseHandler handler) {
        client.setUserAgent(ObbenoPrime.getInstance().getDeviceInfo());
        client.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(), ObbenoPrime.getInstance().getHttpTimeout());
        client.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());
        client.get(requestedUrl, handler);
    }

    public static RequestParams createVideoAdParams(String categoryId, ObbenoPrime appInstance) {
        Configuration appConfig = ObbenoPrime.getInstance().getConfiguration();
        String vastid = appConfig.getVastId();
        String ua = ObbenoPrime.getInstance().getDeviceInfo();
        String ip = appConfig.getIp();
        RequestParams params = ObbenoUtils.buildDefaultParams();
        // Width and height both take the same display-dimension value, so wd and ht are always
        // equal in these requests.
        params.add("wd", "" + DeviceInfo.getDisplayDimension());
        params.add("ht", "" + DeviceInfo.getDisplayDimension());
        params.add("adtype", "video");
        // The ua parameter comes from the utility user agent, not from the device info string sent
        // as the HTTP User-Agent header.
        params.add("ua", ObbenoUtils.getUserAgent());
        params.add("ip", ip);
        params.add("cid", categoryId);

        return params;
    }

    public static RequestParams createInterstitialAdParams(String categoryId, ObbenoPrime appInstance) {
        Configuration appConfig = ObbenoPrime.getInstance().getConfiguration();
        String vastid = appConfig.getVastId();
        String ua = ObbenoPrime.getInstance().getDeviceInfo();
        String ip = appConfig.getIp();
        RequestParams params = ObbenoUtils.buildDefaultParams();
        params.add("wd", "" + DeviceInfo.getDisplayDimension());
        params.add("ht", "" + DeviceInfo.getDisplayDimension());
        params.add("adtype", "inter");
        params.add("cid", categoryId);
        params.add("ip", ip);

        return params;
    }
}
