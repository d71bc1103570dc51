package unnamed;

import android.os.Looper;
import android.text.TextUtils;

import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.xmlmodels.BillingPackage;

import org.apache.http.Header;

/**
 * Sends billing queries to the configured billing base URL. It picks the sync or async client
 * depending on whether the current thread has a Looper.
 */
public class BillingQueryHandler extends aff {

    private static final String logTag = BillingQueryHandler.class.getSimpleName();
    private afd asyncClient;
    private aft syncClient;

    private aff listener;
    private afp params;

    /**
     * Both clients get the same device info, retries and timeout, so either branch sends with the
     * same settings.
     */
    public BillingQueryHandler() {
        ObbenoPrime obbenoPrime = ObbenoPrime.getInstance();
        asyncClient = new afd(false, 80, 443);
        asyncClient.a(obbenoPrime.getDeviceInfo());
        asyncClient.a(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
        asyncClient.c(ObbenoPrime.getInstance().getHttpTimeout());

        syncClient = new aft();
        syncClient.a(obbenoPrime.getDeviceInfo());
        syncClient.a(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
        syncClient.c(ObbenoPrime.getInstance().getHttpTimeout());
    }

    /**
     * Invokes the backend request
     */
    public void query(afp params, aff listener) {
        this.listener = listener;
        this.params = params;
        sendBillingQuery();
    }


    private void sendBillingQuery() {
        // "query" is appended with no separator, so the configured base has to end with its own
        // slash.
        String BillingSapUrl = ObbenoPrime.getInstance().getConfiguration().getBillingsap();
        String finalUrl = BillingSapUrl + "query" + "?" + params.toString();
        AppLogger.logWarningTag(logTag, "url:" + finalUrl);

        // Threads without a looper cannot use the async client
        if(Looper.myLooper() == null){
            CryptoUtil.signUrl(syncClient, params, BillingSapUrl + "query");
            syncClient.a(BillingSapUrl + "query", params, this);

        } else {
            CryptoUtil.signUrl(asyncClient, params, BillingSapUrl + "query");
            asyncClient.a(BillingSapUrl + "query", params, this);

        }

    }

    /**
     * user must be non-null. billingPackage may be null.
     */
    public afp billingParams(User user, BillingPackage billingPackage) {
        Configuration config = ObbenoPrime.getInstance().getConfiguration();
        afp params = ObbenoUtils.buildDefaultParams();
        params.b("msisdn", user.getBillingMsisdn());
        params.b("subtype", user.getBillingSubscriptionType());
        params.b("bpkgid", user.getBillingPackageid());
        params.b("ua", ObbenoUtils.getUserAgent());
        params.b("sid", user.getSessionId());
        // gateway comes first from the config IP, then again from the package when the package has
        // one, so the package value is added last.
        params.b("gateway", config.getIp());

        // A test IP of "-1" means none. Any other value, including null, is sent as testip.
        if (!"-1".equals(config.getBillingTestIP())) {
            params.b("testip", config.getBillingTestIP());
        }

        if (billingPackage != null && billingPackage.getGateway() != null) {
            params.b("gateway", billingPackage.getGateway());
        }

        params.b("carrierid", user.getBillingCarrierid());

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
