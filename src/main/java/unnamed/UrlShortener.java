/*
 * Wraps a single GET to a URL-shortening service as an AsyncHttpResponseHandler that forwards the
 * outcome to a caller-supplied handler. The response body is taken as the short code and turned
 * into a full link before it is passed on. Empty bodies and errors raised by the callback reach
 * the caller as onFailure.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import android.text.TextUtils;

import com.obbeno.primeapp.app.ObbenoPrime;

import org.apache.http.Header;

public class UrlShortener extends AsyncHttpResponseHandler {
    private AsyncHttpResponseHandler callback;
    private String inputUrl;
    final String shortenerUrl = "http://m.shortlink.example/y";
    private AsyncHttpClient httpClient;

    public UrlShortener(String targetUrl) {
        ObbenoPrime app = ObbenoPrime.getInstance();
        // Uses ports 80 and 443, with up to 3 retries and 30-second timeouts.
        httpClient = new AsyncHttpClient(false, 80, 443);
        httpClient.setUserAgent(app.getDeviceInfo());
        httpClient.setMaxRetriesAndTimeout(3, 30 * 1000);
        httpClient.setTimeout(30 * 1000);
        inputUrl = targetUrl;
    }

    /**
     * Setting the callback also fires the request, so each call sends one more request. The
     * callback must be non-null before any response arrives.
     */
    public void setCallback(AsyncHttpResponseHandler cb){
        callback = cb;
        sendRequest();
    }

    private void sendRequest(){
        RequestParams params = new RequestParams();
        DebugLog.logWarningTag("URL-shortening",  "input:" + inputUrl);
        params.put("u", inputUrl);
        httpClient.get(shortenerUrl, params, this);

    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        String response = new String(responseBody);
        try {
            if(!TextUtils.isEmpty(response)){
                String out = shortenerUrl + "?y=" + new String(responseBody);
                // An exception thrown from the caller's onSuccess is caught below, so that caller
                // may then also receive onFailure.
                this.callback.onSuccess(statusCode, headers, out.getBytes());
            } else {
                Exception ex = new RuntimeException("no content");
                this.callback.onFailure(statusCode, headers, responseBody, ex);
            }
        } catch (Exception ex) {
            RuntimeException rex = new RuntimeException(ex);
            this.callback.onFailure(statusCode, headers, responseBody, rex);
        }
    }


    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        this.callback.onFailure(statusCode,headers,responseBody,error);
    }
}
