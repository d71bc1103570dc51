/*
 * Sends an unsigned GET to a caller-supplied URL, turning the params string into request headers
 * rather than query parameters. fetchWithParams stores the listener, parses the string, adds each
 * pair as a header on this instance's client, and sends. The handler's callbacks forward the
 * result to the listener, reporting a null or empty body as a failure.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import android.text.TextUtils;

import com.obbeno.primeapp.app.ObbenoPrime;

import org.apache.http.Header;

public class ParamUrlHandler extends AsyncHttpResponseHandler {

    private static final String logTag = ParamUrlHandler.class.getSimpleName();
    private AsyncHttpClient asyncClient;
    private int retryCount = 0;

    private AsyncHttpResponseHandler listener;

    public ParamUrlHandler() {
        ObbenoPrime obbenoPrime = ObbenoPrime.getInstance();
        asyncClient = new AsyncHttpClient(false, 80, 443);
        asyncClient.setUserAgent(obbenoPrime.getDeviceInfo());
        asyncClient.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
        asyncClient.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());

    }

    /**
     * Invokes the backend request
     */
    public void fetchWithParams(String url, String params, AsyncHttpResponseHandler listener) {
        this.listener = listener;
        applyParamsAndSend(url,params);
    }

    // params is a comma-separated list of key=value pairs
    private void applyParamsAndSend(String url, String params) {
        // For example, "a=1,b=2" adds headers a: 1 and b: 2; an entry "c" without '=' is skipped,
        // and "k=v=w" adds k: v, dropping w.
        if(!StringUtils.isEmpty(params)){
            String[] paramArray = params.split(",");
            for(int i=0;i<paramArray.length;i++){
                String[] pair = paramArray[i].split("=");
                if(pair.length > 1){
                    // Headers stay on this instance's client, so they are also sent with later
                    // fetches made through the same handler.
                    asyncClient.addHeader(pair[0], pair[1]);
                }
            }
        }
        DebugLog.logWarningTag(logTag, "url:" + url);
        // No signing and no query params; the URL is requested exactly as given.
        asyncClient.get(url, this);

    }

    @Override
    public void onSuccess(int i, Header[] headers, byte[] responseBody) {
        // A null body is treated as an empty one.
        String response = responseBody == null ? "" : new String(responseBody);
        try {
            if (TextUtils.isEmpty(response) == false) {
                listener.onSuccess(i, headers, responseBody);
            } else {
                RuntimeException ex = new RuntimeException("no content");
                listener.onFailure(i, headers, responseBody, ex);
            }
        } catch (Exception e) {
            DebugLog.logWarningTagWithError(logTag, "", e);
            RuntimeException ex = new RuntimeException(e);
            listener.onFailure(i, headers, responseBody, ex);
        }
        DebugLog.logWarningTag(logTag, "response:" + response);
    }

    @Override
    public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable e) {
        listener.onFailure(i, headers, responseBody, e);

    }
}
