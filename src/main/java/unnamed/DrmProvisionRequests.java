/*
 * Sends a GET to the DRM provisioning endpoint through one shared static client, after passing the
 * params to CryptoUtil.signUrl. The params are the defaults plus the push channel id as vmxdevid.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import com.obbeno.primeapp.app.ObbenoPrime;

/**
 * sends DRM provisioning requests
 *
 */
public class DrmProvisionRequests {

    private static final String logTag = DrmProvisionRequests.class.getSimpleName();
    private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

    public static void sendProvisionRequest(RequestParams params, AsyncHttpResponseHandler handler) {
        // signUrl runs before the client settings are refreshed, and its return value is not used.
        // The params object it receives is the same one sent below.
        CryptoUtil.signUrl(client, params, "http://drmhost.example:8080/api/appsdrm/provision");
        client.setUserAgent(ObbenoPrime.getInstance().getDeviceInfo());
        client.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(), ObbenoPrime.getInstance().getHttpTimeout());
        client.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());
        client.get("http://drmhost.example:8080/api/appsdrm/provision", params, handler);
    }

    public static RequestParams createProvisionParams() {
        RequestParams params = ObbenoUtils.buildDefaultParams();
        params.add("vmxdevid", ObbenoPrime.getInstance().getPushChannelId());
        return params;
    }
}
