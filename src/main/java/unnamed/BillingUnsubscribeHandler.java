/*
 * Sends a billing "unsubscribe" request as a signed async GET to the configured billing base URL.
 * The caller builds params with unsubscribeParams and passes them to unsubscribe, which stores the
 * listener and params and sends. The handler's callbacks forward the outcome to the stored
 * listener, reporting an empty success body as a failure. One listener is held per instance.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import android.text.TextUtils;

import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.User;

import org.apache.http.Header;

public class BillingUnsubscribeHandler extends AsyncHttpResponseHandler {
    private static final String logTag = BillingUnsubscribeHandler.class.getSimpleName();
    private AsyncHttpClient asyncClient;
    private int retryCount = 0;

    private AsyncHttpResponseHandler listener;
    private RequestParams params;

    public BillingUnsubscribeHandler() {
        ObbenoPrime obbenoPrime = ObbenoPrime.getInstance();
        asyncClient = new AsyncHttpClient(false, 80, 443);
        asyncClient.setUserAgent(obbenoPrime.getDeviceInfo());
        asyncClient.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
        asyncClient.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());
    }

    /**
     * Invokes the backend request
     */
    public void unsubscribe(RequestParams params, AsyncHttpResponseHandler listener) {
        this.listener = listener;
        this.params = params;
        sendUnsubscribe();
    }

    private void sendUnsubscribe() {
        String BillingSapUrl = ObbenoPrime.getInstance().getConfiguration().getBillingsap();
        // Used only for the log line; the client appends the params to base plus "unsubscribe"
        // itself.
        String finalUrl = BillingSapUrl + "unsubscribe" + "?" + params.toString();
        DebugLog.logWarningTag(logTag, "url:" + finalUrl);

        // Signed before get so that the signature belongs to this request.
        CryptoUtil.signUrl(asyncClient, params, BillingSapUrl + "unsubscribe");
        asyncClient.get(BillingSapUrl + "unsubscribe", params, this);

    }

    /**
     * Only the session id, user agent, optional test IP and SSID are added to the defaults; user
     * must be non-null.
     */
    public RequestParams unsubscribeParams(User user) {
        Configuration config = ObbenoPrime.getInstance().getConfiguration();
        RequestParams params = ObbenoUtils.buildDefaultParams();
        params.put("ua", ObbenoUtils.getUserAgent());
        params.put("sid", user.getSessionId());
        // testip is sent for any configured value other than exactly "-1".
        if (!"-1".equals(config.getBillingTestIP())) {
            params.put("testip", config.getBillingTestIP());
        }
        params.put("acct", ObbenoUtils.getWifiSsid());
        return params;
    }


    @Override
    public void onSuccess(int i, Header[] headers, byte[] bitmap) {
        // Decoded with the platform default charset only to check for emptiness; the raw bytes go
        // to the listener.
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
