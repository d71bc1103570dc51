package unnamed;

import android.text.TextUtils;

import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.xmlmodels.BillingPackage;
import com.obbeno.primeapp.xmlmodels.Clip;

import org.apache.http.Header;

/**
 * Subscribes the user to a billing package through the configured billing base URL.
 */
public class BillingSubscribeHandler extends aff {

    private static final String logTag = BillingSubscribeHandler.class.getSimpleName();
    private afd asyncClient;
    private int retryCount = 0;

    private aff listener;
    private afp params;

    public BillingSubscribeHandler() {
        ObbenoPrime obbenoPrime = ObbenoPrime.getInstance();
        asyncClient = new afd(false, 80, 443);
        asyncClient.a(obbenoPrime.getDeviceInfo());
        asyncClient.a(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
        asyncClient.c(ObbenoPrime.getInstance().getHttpTimeout());
    }

    /**
     * Invokes the backend request
     */
    public void subscribe(afp params, aff listener) {
        this.listener = listener;
        this.params = params;
        sendSubscribe();
    }

    private void sendSubscribe() {
        // "subscribe" is appended with no separator, so the base has to end with a slash.
        String BillingSapUrl = ObbenoPrime.getInstance().getConfiguration().getBillingsap();
        String finalUrl = BillingSapUrl + "subscribe" + "?" + params.toString();
        AppLogger.logWarningTag(logTag, "url:" + finalUrl);

        CryptoUtil.signUrl(asyncClient, params, BillingSapUrl + "subscribe");
        asyncClient.a(BillingSapUrl + "subscribe", params, this);
    }

    /**
     * bp and user must be non-null. clip may be null, and then cid, tcid and tver are left out.
     */
    public afp subscribeParams(BillingPackage bp, User user, Clip clip) {
        Configuration config = ObbenoPrime.getInstance().getConfiguration();
        afp params = ObbenoUtils.buildDefaultParams();
        params.b("msisdn", bp.getMsisdn());
        params.b("bpkgid", bp.getId());
        params.b("ua", ObbenoUtils.getUserAgent());
        params.b("sid", user.getSessionId());
        params.b("gateway", bp.getGateway());
        params.b("carrierid", bp.getCarrierid());
        // A test IP of "-1" means none. Any other value, including null, is sent as testip.
        if (!"-1".equals(config.getBillingTestIP())) {
            params.b("testip", config.getBillingTestIP());
        }
        // Screen width and height are sent as decimal text, for example "720" and "1280".
        params.b("wd", "" + DeviceInfo.getScreenWidth());
        params.b("ht", "" + DeviceInfo.getScreenHeight());

        if (clip != null) {
            params.b("cid", clip.getId());
            params.b("tcid", clip.getTcid());
            params.b("tver", clip.getTver());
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
