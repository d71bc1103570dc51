package unnamed;

import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;

/**
 * make ad request calls through this class
 *
 */
public class AdRequests {
    private static HttpClient2 client = new HttpClient2(false, 80, 443);

    public static void sendAdRequest(String requestedUrl, RequestParams params, ResponseHandler handler) {
        client.setUserAgent(ObbenoPrime.getInstance().getDeviceInfo());
        client.setRetryPolicy(ObbenoPrime.getInstance().getHttpRetries(), ObbenoPrime.getInstance().getHttpTimeout());
        client.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());
        client.get(requestedUrl, params, handler);
    }

    public static void sendAdRequest(String requestedUrl, ResponseHandler handler) {
        client.setUserAgent(ObbenoPrime.getInstance().getDeviceInfo());
        client.setRetryPolicy(ObbenoPrime.getInstance().getHttpRetries(), ObbenoPrime.getInstance().getHttpTimeout());
        client.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());
        client.get(requestedUrl, handler);
    }

    public static RequestParams createVideoAdParams(String categoryId, ObbenoPrime appInstance) {
        Configuration appConfig = ObbenoPrime.getInstance().getConfiguration();
        String vastid = appConfig.getVastId();
        String ua = ObbenoPrime.getInstance().getDeviceInfo();
        String ip = appConfig.getIp();
        RequestParams params = AppUtils.buildDefaultParams();
        params.add("wd", "" + DeviceInfo.getDisplayDimension());
        params.add("ht", "" + DeviceInfo.getDisplayDimension());
        params.add("adtype", "video");
        params.add("ua", AppUtils.getUserAgent());
        params.add("ip", ip);
        params.add("cid", categoryId);

        return params;
    }

    public static RequestParams createInterstitialAdParams(String categoryId, ObbenoPrime appInstance) {
        Configuration appConfig = ObbenoPrime.getInstance().getConfiguration();
        String vastid = appConfig.getVastId();
        String ua = ObbenoPrime.getInstance().getDeviceInfo();
        String ip = appConfig.getIp();
        RequestParams params = AppUtils.buildDefaultParams();
        params.add("wd", "" + DeviceInfo.getDisplayDimension());
        params.add("ht", "" + DeviceInfo.getDisplayDimension());
        params.add("adtype", "inter");
        params.add("cid", categoryId);
        params.add("ip", ip);

        return params;
    }
}
