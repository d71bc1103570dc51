/*
 * Reports a billing action to the billing "reportaction" endpoint through a signed async GET.
 * reportParams gathers fields from the billing package, the subscribe result, the current user and
 * the configuration. report then stores the listener and params and sends. This object is the
 * response handler and forwards results to the stored listener, turning an empty success body into
 * a failure. One listener is held per instance, so overlapping reports on one instance share the
 * latest listener.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import android.text.TextUtils;

import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.xmlmodels.BillingPackage;
import com.obbeno.primeapp.xmlmodels.BillingSubscribe;

import java.net.URLDecoder;

import org.apache.http.Header;

public class BillingReportHandler extends AsyncHttpResponseHandler {


    private static final String logTag = BillingReportHandler.class.getSimpleName();
    private AsyncHttpClient asyncClient;
    private AsyncHttpResponseHandler listener;
    private RequestParams params;

    /**
     * Unlike BillingQueryHandler, only an async client is created, so every report takes the async
     * path.
     */
    public BillingReportHandler() {
        ObbenoPrime obbenoPrime = ObbenoPrime.getInstance();
        asyncClient = new AsyncHttpClient(false, 80, 443);

        asyncClient.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(), ObbenoPrime.getInstance().getHttpTimeout());
        asyncClient.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());
        asyncClient.setUserAgent(obbenoPrime.getDeviceInfo());
    }

    /**
     * Invokes the backend request
     */
    public void report(RequestParams params, AsyncHttpResponseHandler listener) {
        this.listener = listener;
        this.params = params;
        sendReport();
    }

    private void sendReport() {

        String BillingSapUrl = ObbenoPrime.getInstance().getConfiguration().getBillingsap();
        // Built only for the log line; the request itself goes to the base plus "reportaction"
        // with params added by the client.
        String finalUrl = BillingSapUrl + "reportaction" + "?" + params.toString();
        DebugLog.logWarningTag(logTag, "url:" + finalUrl);

        // Signing precedes get so that any signature added goes out with this request.
        CryptoUtil.signUrl(asyncClient, params, BillingSapUrl + "reportaction");
        asyncClient.get(BillingSapUrl + "reportaction", params, this);
    }

    /**
     * billingPackage and billingSubscribe must be non-null. The user comes from ObbenoPrime, not
     * from the caller.
     */
    public RequestParams reportParams(String qstring, BillingPackage billingPackage, BillingSubscribe billingSubscribe) {
        User user = ObbenoPrime.getInstance().getCurrentUser();
        Configuration config = ObbenoPrime.getInstance().getConfiguration();

        RequestParams params = ObbenoUtils.buildDefaultParams();
        params.put("msisdn", billingPackage.getMsisdn());
        params.put("bpkgid", billingPackage.getId());
        params.put("ua", ObbenoUtils.getUserAgent());
        params.put("sid", user.getSessionId());
        params.put("gateway", billingPackage.getGateway());
        params.put("tid", billingSubscribe.getTid());
        params.put("carrierid", billingPackage.getCarrierid());

        String ccode = config.getCcode();
        // ccode is sent only when it has a non-whitespace character; a value of "  " is left out.
        if (ccode != null && ccode.trim().length() > 0) {
            params.put("ccode", ccode);
        }
        // Concatenating with "" sends a null SSID as the text "null" instead of passing null.
        params.put("acct", "" + ObbenoUtils.getWifiSsid());

        try {

            // Keeps only the part after the first '?', then URL-decodes it; for example
            // "page?t=a%20b" becomes "t=a b".
            if (qstring.indexOf('?') != -1)
                qstring = qstring.substring(qstring.indexOf('?') + 1);
            params.put("qstring", URLDecoder.decode(qstring, "UTF-8"));

        } catch (Exception e) {
            try {
                params.put("qstring", URLDecoder.decode(qstring, "UTF-8"));
            } catch (Exception e1) {

            }
        }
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
