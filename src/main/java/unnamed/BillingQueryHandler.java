/*
 * Sends a billing "query" GET to the configured billing base URL and relays the result to the
 * caller's listener. The caller builds params with billingParams and passes them to query, which
 * stores the listener and params in fields and sends them; this object is itself the response
 * handler, and its callbacks forward to the stored listener. Each instance holds one listener at a
 * time, so a second query before the first answer replaces the listener that both answers reach.
 * An empty success body is reported as a failure.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import android.os.Looper;
import android.text.TextUtils;

import com.obbeno.primeapp.app.ObbenoPrime;
import com.obbeno.primeapp.ormmodels.Configuration;
import com.obbeno.primeapp.ormmodels.User;
import com.obbeno.primeapp.xmlmodels.BillingPackage;

import org.apache.http.Header;

public class BillingQueryHandler extends AsyncHttpResponseHandler {

    private static final String logTag = BillingQueryHandler.class.getSimpleName();
    private AsyncHttpClient asyncClient;
    private SyncHttpClient syncClient;

    private AsyncHttpResponseHandler listener;
    private RequestParams params;

    /**
     * Both clients get their user agent, retries and timeout once, here, from the ObbenoPrime
     * settings in force when the handler is built.
     */
    public BillingQueryHandler() {
        ObbenoPrime obbenoPrime = ObbenoPrime.getInstance();
        asyncClient = new AsyncHttpClient(false, 80, 443);
        asyncClient.setUserAgent(obbenoPrime.getDeviceInfo());
        asyncClient.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
        asyncClient.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());

        syncClient = new SyncHttpClient();
        syncClient.setUserAgent(obbenoPrime.getDeviceInfo());
        syncClient.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
        syncClient.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());
    }

    /**
     * Invokes the backend request
     */
    public void query(RequestParams params, AsyncHttpResponseHandler listener) {
        // The fields must be set before sending, because the callbacks and sendBillingQuery read
        // them.
        this.listener = listener;
        this.params = params;
        sendBillingQuery();
    }


    private void sendBillingQuery() {
        String BillingSapUrl = ObbenoPrime.getInstance().getConfiguration().getBillingsap();
        // finalUrl is only logged; the request goes to the base plus "query", and the client
        // appends the params, with the configured base concatenated as is.
        String finalUrl = BillingSapUrl + "query" + "?" + params.toString();
        DebugLog.logWarningTag(logTag, "url:" + finalUrl);

        // Threads without a looper cannot use the async client
        if(Looper.myLooper() == null){
            // Signing runs before get, so whatever signUrl adds to the client or the params is
            // part of this request.
            CryptoUtil.signUrl(syncClient, params, BillingSapUrl + "query");
            syncClient.get(BillingSapUrl + "query", params, this);

        } else {
            CryptoUtil.signUrl(asyncClient, params, BillingSapUrl + "query");
            asyncClient.get(BillingSapUrl + "query", params, this);

        }

    }

    /**
     * Builds the params from the user's billing fields and the configuration; billingPackage may
     * be null, but user may not.
     */
    public RequestParams billingParams(User user, BillingPackage billingPackage) {
        Configuration config = ObbenoPrime.getInstance().getConfiguration();
        RequestParams params = ObbenoUtils.buildDefaultParams();
        params.put("msisdn", user.getBillingMsisdn());
        params.put("subtype", user.getBillingSubscriptionType());
        params.put("bpkgid", user.getBillingPackageid());
        params.put("ua", ObbenoUtils.getUserAgent());
        params.put("sid", user.getSessionId());
        params.put("gateway", config.getIp());

        // testip is sent unless the configured value is exactly the string "-1", so with "-1" the
        // key is left out.
        if (!"-1".equals(config.getBillingTestIP())) {
            params.put("testip", config.getBillingTestIP());
        }

        // The package's gateway overwrites the configuration IP put above, so it wins whenever it
        // is non-null.
        if (billingPackage != null && billingPackage.getGateway() != null) {
            params.put("gateway", billingPackage.getGateway());
        }

        params.put("carrierid", user.getBillingCarrierid());

        return params;
    }

    @Override
    public void onSuccess(int i, Header[] headers, byte[] bitmap) {
        // The body is decoded with the platform default charset only to test for emptiness; the
        // listener still gets the raw bytes.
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
