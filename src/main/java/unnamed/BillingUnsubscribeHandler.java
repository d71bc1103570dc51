package unnamed;

import android.text.TextUtils;

import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.User;

import org.apache.http.Header;

/**
 * Unsubscribes the user through the configured billing base URL.
 */
public class BillingUnsubscribeHandler extends aff {
    private static final String logTag = BillingUnsubscribeHandler.class.getSimpleName();
    private afd asyncClient;
    private int retryCount = 0;

    private aff listener;
    private afp params;

    public BillingUnsubscribeHandler() {
        ObbenoPrime obbenoPrime = ObbenoPrime.getInstance();
        asyncClient = new afd(false, 80, 443);
        asyncClient.a(obbenoPrime.getDeviceInfo());
        asyncClient.a(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
        asyncClient.c(ObbenoPrime.getInstance().getHttpTimeout());
    }

    /**
     * Invokes the backend request
     */
    public void unsubscribe(afp params, aff listener) {
        // One listener per instance. A second call before the first reply redirects both replies
        // to the new listener.
        this.listener = listener;
        this.params = params;
        sendUnsubscribe();
    }

    private void sendUnsubscribe() {
        // "unsubscribe" is appended with no separator, so the base has to end with a slash.
        String BillingSapUrl = ObbenoPrime.getInstance().getConfiguration().getBillingsap();
        String finalUrl = BillingSapUrl + "unsubscribe" + "?" + params.toString();
        AppLogger.logWarningTag(logTag, "url:" + finalUrl);

        CryptoUtil.signUrl(asyncClient, params, BillingSapUrl + "unsubscribe");
        asyncClient.a(BillingSapUrl + "unsubscribe", params, this);

    }

    /**
     * user must be non-null. Only ua, sid, an optional testip and acct are added to the defaults,
     * with no msisdn or package id.
     */
    public afp unsubscribeParams(User user) {
        Configuration config = ObbenoPrime.getInstance().getConfiguration();
        afp params = ObbenoUtils.buildDefaultParams();
        params.b("ua", ObbenoUtils.getUserAgent());
        params.b("sid", user.getSessionId());
        // A test IP of "-1" means none. Any other value, including null, is sent as testip.
        if (!"-1".equals(config.getBillingTestIP())) {
            params.b("testip", config.getBillingTestIP());
        }
        params.b("acct", ObbenoUtils.getWifiSsid());
        return params;
    }


    @Override
    public void a(int i, Header[] headers, byte[] bitmap) {
        String response = new String(bitmap);
        try {
            // Empty bodies become a "no content" failure. A listener exception on success is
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
