package unnamed;

import android.text.TextUtils;

import com.obbeno.primeapp.app.ObbenoPrime;

import org.apache.http.Header;

/**
 * Verifies a coupon with the backend and passes the response to the caller's listener.
 */
public class CouponVerifier extends aff {


    private static final String logTag = CouponVerifier.class.getSimpleName();
    private afd asyncClient;
    private int retryCount = 0;

    private aff listener;
    private afp params;

    public CouponVerifier() {
        ObbenoPrime obbenoPrime = ObbenoPrime.getInstance();
        asyncClient = new afd(false, 80, 443);
        asyncClient.a(obbenoPrime.getDeviceInfo());
        asyncClient.a(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
        asyncClient.c(ObbenoPrime.getInstance().getHttpTimeout());

    }

    /**
     * Invokes the backend request
     */
    public void verifyCoupon(afp params, aff listener) {
        this.listener = listener;
        this.params = params;
        ObbenoPrime.getInstance().getConfiguration();
        // finalUrl is only logged. The request goes to the path without a query string, and params
        // are passed separately.
        String finalUrl = "https://backend.example/api/coupon/verify" + "?" + params.toString();
        AppLogger.logWarningTag(logTag, "url:" + finalUrl);

        // Signing uses the same URL and params as the send that follows.
        CryptoUtil.signUrl(asyncClient, params, "https://backend.example/" + "api/coupon/verify");
        asyncClient.a("https://backend.example/" + "api/coupon/verify", params, this);

    }

    /**
     * vendorid is fixed to "vplus", and acct carries the Wi-Fi SSID.
     */
    public afp couponParams(String coupon) {
        afp params = ObbenoUtils.buildDefaultParams();
        params.b("coupon", coupon);
        params.b("vendorid", "vplus");
        params.b("acct", ObbenoUtils.getWifiSsid());
        return params;
    }

    @Override
    public void a(int i, Header[] headers, byte[] bitmap) {
        String response = new String(bitmap);
        try {
            // Empty bodies become a "no content" failure. A listener exception on success is also
            // forwarded as a failure.
            if (TextUtils.isEmpty(response) == false) {
                listener.a(i, headers, bitmap);
            } else {
                RuntimeException ex = new RuntimeException("no content");
                listener.a(i, headers, bitmap, ex);
            }
        } catch (Exception e) {
            AppLogger.logWarningTagWithError(logTag, "", e);
            RuntimeException ex = new RuntimeException(e);
            listener.a(i, headers, bitmap, ex);
        }
        AppLogger.logWarningTag(logTag, "response:" + response);
    }

    @Override
    public void a(int i, Header[] headers, byte[] bitmap, Throwable e) {
        listener.a(i, headers, bitmap, e);

    }
}
