/*
 * Holds one static sync client, shared through getClient. postRequest sets the user agent and
 * issues a blocking GET to the given URL, returning after the listener has run.
 */
package unnamed;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class SharedHttpClient {

    private static final String logTag = AddressChecker.class.getSimpleName();
    private static SyncHttpClient syncClient = new SyncHttpClient(false, 80, 443);


    public static SyncHttpClient getClient(){
        return syncClient;
    }

    public static void postRequest(String url,  AsyncHttpResponseHandler listener){
        syncClient.setUserAgent(ObbenoUtils.getUserAgent());
        syncClient.get(url, listener);
    }


}
