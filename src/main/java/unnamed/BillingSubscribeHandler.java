/*
 * Sends a billing "subscribe" request as a signed async GET to the configured billing base URL.
 * The caller builds params with subscribeParams and passes them to subscribe, which stores the
 * listener and params and sends. This object is the response handler: a non-empty body goes to the
 * listener's onSuccess, while an empty body or an exception thrown by that onSuccess goes to
 * onFailure. One listener is held per instance, so a second subscribe before the first answer
 * replaces it.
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
import com.obbeno.primeapp.xmlmodels.Clip;

import org.apache.http.Header;

public class BillingSubscribeHandler extends AsyncHttpResponseHandler {

    private static final String logTag = BillingSubscribeHandler.class.getSimpleName();
    private AsyncHttpClient asyncClient;
    private int retryCount = 0;

    private AsyncHttpResponseHandler listener;
    private RequestParams params;

    public BillingSubscribeHandler() {
        ObbenoPrime obbenoPrime = ObbenoPrime.getInstance();
        asyncClient = new AsyncHttpClient(false, 80, 443);
        asyncClient.setUserAgent(obbenoPrime.getDeviceInfo());
        asyncClient.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
        asyncClient.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());
    }

    /**
     * Invokes the backend request
     */
    public void subscribe(RequestParams params, AsyncHttpResponseHandler listener) {
        this.listener = listener;
        this.params = params;
        sendSubscribe();
    }

    private void sendSubscribe() {
        String BillingSapUrl = ObbenoPrime.getInstance().getConfiguration().getBillingsap();
        // finalUrl is only logged; the request is base plus "subscribe" with params appended by
        // the client.
        String finalUrl = BillingSapUrl + "subscribe" + "?" + params.toString();
        DebugLog.logWarningTag(logTag, "url:" + finalUrl);

        // Signing must precede get so that its result travels with this request.
        CryptoUtil.signUrl(asyncClient, params, BillingSapUrl + "subscribe");
        asyncClient.get(BillingSapUrl + "subscribe", params, this);
    }

    /**
     * bp and user must be non-null; clip is optional and adds cid, tcid and tver only when
     * present.
     */
    public RequestParams subscribeParams(BillingPackage bp, User user, Clip clip) {
        Configuration config = ObbenoPrime.getInstance().getConfiguration();
        RequestParams params = ObbenoUtils.buildDefaultParams();
        params.put("msisdn", bp.getMsisdn());
        params.put("bpkgid", bp.getId());
        params.put("ua", ObbenoUtils.getUserAgent());
        params.put("sid", user.getSessionId());
        params.put("gateway", bp.getGateway());
        params.put("carrierid", bp.getCarrierid());
        // testip is omitted only when the configured value is exactly "-1".
        if (!"-1".equals(config.getBillingTestIP())) {
            params.put("testip", config.getBillingTestIP());
        }
        // Screen width and height are sent as decimal strings, for example "1080" and "1920".
        params.put("wd", "" + DeviceInfo.getScreenWidth());
        params.put("ht", "" + DeviceInfo.getScreenHeight());

        if (clip != null) {
            params.put("cid", clip.getId());
            params.put("tcid", clip.getTcid());
            params.put("tver", clip.getTver());
        }

        // The SSID is put directly here, without the "" + used by BillingReportHandler, so a null
        // value is passed on to put as null.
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
