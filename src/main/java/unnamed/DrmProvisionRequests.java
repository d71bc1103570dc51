package unnamed;

import com.obbeno.primeapp.app.ObbenoPrime;

/**
 * sends DRM provisioning requests
 *
 */
public class DrmProvisionRequests {

    private static final String logTag = DrmProvisionRequests.class.getSimpleName();
    private static HttpClient2 client = new HttpClient2(false, 80, 443);

    public static void sendProvisionRequest(RequestParams params, ResponseHandler handler) {
        CryptoUtil.signUrl(client, params, "http://drmhost.example:8080/api/appsdrm/provision");
        client.setUserAgent(ObbenoPrime.getInstance().getDeviceInfo());
        client.setRetryPolicy(ObbenoPrime.getInstance().getHttpRetries(), ObbenoPrime.getInstance().getHttpTimeout());
        client.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());
        client.get("http://drmhost.example:8080/api/appsdrm/provision", params, handler);
    }

    public static RequestParams createProvisionParams() {
        RequestParams params = AppUtils.buildDefaultParams();
        params.add("vmxdevid", ObbenoPrime.getInstance().getPushChannelId());
        return params;
    }
}
