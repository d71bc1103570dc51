/*
 * Verifies a coupon code with a signed async GET to the backend's coupon verify path. The caller
 * builds params with couponParams and passes them to verifyCoupon, which stores the listener and
 * sends. The handler's callbacks forward the result to the listener, reporting an empty success
 * body as a failure. One listener is held per instance.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import android.text.TextUtils;

import com.obbeno.primeapp.app.ObbenoPrime;

import org.apache.http.Header;

public class CouponVerifier extends AsyncHttpResponseHandler {


    private static final String logTag = CouponVerifier.class.getSimpleName();
    private AsyncHttpClient asyncClient;
    private int retryCount = 0;

    private AsyncHttpResponseHandler listener;
    private RequestParams params;

    public CouponVerifier() {
        ObbenoPrime obbenoPrime = ObbenoPrime.getInstance();
        asyncClient = new AsyncHttpClient(false, 80, 443);
        asyncClient.setUserAgent(obbenoPrime.getDeviceInfo());
        asyncClient.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
        asyncClient.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());

    }

    /**
     * Invokes the backend request
     */
    public void verifyCoupon(RequestParams params, AsyncHttpResponseHandler listener) {
        this.listener = listener;
        this.params = params;
        ObbenoPrime.getInstance().getConfiguration();
        // finalUrl is only logged; the request is sent to the base plus "api/coupon/verify", and
        // the client appends the params.
        String finalUrl = "https://backend.example/api/coupon/verify" + "?" + params.toString();
        DebugLog.logWarningTag(logTag, "url:" + finalUrl);

        // Signing precedes get and uses the same URL string as the request.
        CryptoUtil.signUrl(asyncClient, params, "https://backend.example/" + "api/coupon/verify");
        asyncClient.get("https://backend.example/" + "api/coupon/verify", params, this);

    }

    /**
     * Adds the coupon, a fixed vendorid and the Wi-Fi SSID to the default params.
     */
    public RequestParams couponParams(String coupon) {
        RequestParams params = ObbenoUtils.buildDefaultParams();
        params.put("coupon", coupon);
        params.put("vendorid", "vplus");
        params.put("acct", ObbenoUtils.getWifiSsid());
        return params;
    }

    @Override
    public void onSuccess(int i, Header[] headers, byte[] bitmap) {
        String response = new String(bitmap);
        try {
            if (TextUtils.isEmpty(response) == false) {
                listener.onSuccess(i, headers, bitmap);
            } else {
                RuntimeException ex = new RuntimeException("no content");
                listener.onFailure(i, headers, bitmap, ex);
            }
        } catch (Exception e) {
            DebugLog.logWarningTagWithError(logTag, "", e);
            RuntimeException ex = new RuntimeException(e);
            listener.onFailure(i, headers, bitmap, ex);
        }
        DebugLog.logWarningTag(logTag, "response:" + response);
    }

    @Override
    public void onFailure(int i, Header[] headers, byte[] bitmap, Throwable e) {
        listener.onFailure(i, headers, bitmap, e);

    }
}
