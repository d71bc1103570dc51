/*
 * Builds and sends container, search, filter and section listing requests. Callers make params
 * with one of the params builders, each of which starts from baseParams, and then call
 * sendContainerRequest with an id that chooses the URL. The request is sent on the caller's thread
 * with one static async client whose user agent, retries and timeout are reset on every call.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import android.text.TextUtils;
import android.util.Log;

import com.obbeno.primeapp.app.ObbenoPrime;

public class ContainerRequests {

    private static final String logTag = ContainerRequests.class.getSimpleName();
    private static AsyncHttpClient asyncClient = new AsyncHttpClient(false, 80, 443);

    public static void sendContainerRequest(String id, RequestParams params, AsyncHttpResponseHandler listener) {

        // buildContainerUrl is called for signing and again for the get; given the same id and
        // appliance state, both calls give the same URL.
        CryptoUtil.signUrl(asyncClient, params, buildContainerUrl(id));
        asyncClient.setUserAgent(ObbenoPrime.getInstance().getDeviceInfo());
        asyncClient.setMaxRetriesAndTimeout(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
        asyncClient.setTimeout(ObbenoPrime.getInstance().getHttpTimeout());
        asyncClient.get(buildContainerUrl(id), params, listener);

    }

    /**
     * The appliance rewrite is applied first, but the id "search" then replaces the URL with the
     * search endpoint, so search is never rewritten; id "123" with the appliance on gives the
     * rewritten container URL.
     */
    private static String buildContainerUrl(String id) {
        String url = "https://backend.example/api/container/" + id;
        if (ApplianceManager.getInstance().isApplianceEnabled()) {
            url = ObbenoUtils.rewriteCdnUrl(url);
        }
        if (id.equals("search")) {
            url = "https://backend.example/api/search/getresults";
        }
        return url;
    }

    public static RequestParams containerParams(String id, String type, String start, String limit) {
        RequestParams params = baseParams();
        params.put("id", id);
        params.put("type", type);
        params.put("start", start);
        params.put("limit", limit);
        return params;
    }

    public static RequestParams searchParams(String keyword, String start, String limit, String mode) {
        RequestParams params = baseParams();
        params.put("keyword", keyword);
        params.put("start", start);
        params.put("limit", limit);
        params.put("mode", mode);
        return params;
    }

    public static RequestParams filterParams(String id, String genre, String language, String start, String limit) {
        RequestParams params = baseParams();
        params.put("id", id);
        params.put("genre", genre);
        params.put("lang", language);
        params.put("start", start);
        params.put("limit", limit);
        // The complete params, including search or filter values, are written to the info log.
        Log.i("Filter", "requestParams " + params);
        return params;
    }

    public static RequestParams sectionParams(String containerId, String clipid, String section, String start, String limit) {
        RequestParams params = baseParams();
        params.put("id", containerId);

        params.put("cid", clipid);
        params.put("section", section);

        params.put("start", start);
        params.put("limit", limit);
        return params;
    }

    /**
     * compressed is always "true"; ccode is added when TextUtils.isEmpty is false, so a
     * whitespace-only code is still sent.
     */
    public static RequestParams baseParams() {
        RequestParams params = ObbenoUtils.buildDefaultParams();
        params.put("compressed", "true");

        String ccode = ObbenoPrime.getInstance().getConfiguration().getCcode();

        if(!TextUtils.isEmpty(ccode)){
            params.put("ccode", ccode);
        }
        return params;
    }

}
