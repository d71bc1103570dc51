package unnamed;

import android.text.TextUtils;

import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.xmlmodels.BillingPackage;
import com.obbeno.primeapp.xmlmodels.BillingSubscribe;

import java.net.URLDecoder;

import org.apache.http.Header;

/**
 * Reports a billing action to the "reportaction" endpoint under the configured billing base URL.
 */
public class BillingReportHandler extends aff {


    private static final String logTag = BillingReportHandler.class.getSimpleName();
    private afd asyncClient;
    private aff listener;
    private afp params;

    public BillingReportHandler() {
        ObbenoPrime obbenoPrime = ObbenoPrime.getInstance();
        asyncClient = new afd(false, 80, 443);

        asyncClient.a(ObbenoPrime.getInstance().getHttpRetries(), ObbenoPrime.getInstance().getHttpTimeout());
        asyncClient.c(ObbenoPrime.getInstance().getHttpTimeout());
        asyncClient.a(obbenoPrime.getDeviceInfo());
    }

    /**
     * Invokes the backend request
     */
    public void report(afp params, aff listener) {
        this.listener = listener;
        this.params = params;
        sendReport();
    }

    private void sendReport() {

        // "reportaction" is appended with no separator, so the base has to end with a slash.
        String BillingSapUrl = ObbenoPrime.getInstance().getConfiguration().getBillingsap();
        String finalUrl = BillingSapUrl + "reportaction" + "?" + params.toString();
        AppLogger.logWarningTag(logTag, "url:" + finalUrl);

        CryptoUtil.signUrl(asyncClient, params, BillingSapUrl + "reportaction");
        asyncClient.a(BillingSapUrl + "reportaction", params, this);
    }

    /**
     * billingPackage and billingSubscribe must be non-null. The user comes from ObbenoPrime, not
     * from the caller.
     */
    public afp reportParams(String qstring, BillingPackage billingPackage, BillingSubscribe billingSubscribe) {
        User user = ObbenoPrime.getInstance().getUser();
        Configuration config = ObbenoPrime.getInstance().getConfiguration();

        afp params = ObbenoUtils.buildDefaultParams();
        params.b("msisdn", billingPackage.getMsisdn());
        params.b("bpkgid", billingPackage.getId());
        params.b("ua", ObbenoUtils.getUserAgent());
        params.b("sid", user.getSessionId());
        params.b("gateway", billingPackage.getGateway());
        params.b("tid", billingSubscribe.getTid());
        params.b("carrierid", billingPackage.getCarrierid());

        String ccode = config.getCcode();
        // ccode is sent only when it contains non-blank text.
        if (ccode != null && ccode.trim().length() > 0) {
            params.b("ccode", ccode);
        }
        // Prefixing "" turns a null SSID into the text "null".
        params.b("acct", "" + ObbenoUtils.getWifiSsid());

        try {

            if (qstring.indexOf('?') != -1)
                qstring = qstring.substring(qstring.indexOf('?') + 1);
            params.b("qstring", URLDecoder.decode(qstring, "UTF-8"));

        } catch (Exception e) {
            // The decode is tried once more. If it throws again, or qstring was null, the params
            // go out without qstring.
            try {
                params.b("qstring", URLDecoder.decode(qstring, "UTF-8"));
            } catch (Exception e1) {

            }
        }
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
