package unnamed;

import android.text.TextUtils;
import android.util.Log;

import com.obbeno.primeapp.app.ObbenoPrime;

/**
 * Builds container, search, filter and section params, and sends them on one static client shared
 * by all callers.
 */
public class ContainerRequests {

    private static final String logTag = ContainerRequests.class.getSimpleName();
    private static afd asyncClient = new afd(false, 80, 443);

    /**
     * Runs on the caller's thread and always uses the async client, with no Looper check.
     */
    public static void sendContainerRequest(String id, afp params, aff listener) {

        CryptoUtil.signUrl(asyncClient, params, buildContainerUrl(id));
        asyncClient.a(ObbenoPrime.getInstance().getDeviceInfo());
        asyncClient.a(ObbenoPrime.getInstance().getHttpRetries(),ObbenoPrime.getInstance().getHttpTimeout());
        asyncClient.c(ObbenoPrime.getInstance().getHttpTimeout());
        asyncClient.a(buildContainerUrl(id), params, listener);

    }

    /**
     * The CDN rewrite is applied only when the appliance is enabled.
     */
    private static String buildContainerUrl(String id) {
        String url = "https://backend.example/api/container/" + id;
        if (ApplianceManager.getInstance().isApplianceEnabled()) {
            url = ObbenoUtils.rewriteCdnUrl(url);
        }
        // For id "search" the fixed search endpoint replaces the URL, including any CDN rewrite
        // just above. A null id throws NullPointerException here.
        if (id.equals("search")) {
            url = "https://backend.example/api/search/getresults";
        }
        return url;
    }

    public static afp containerParams(String id, String type, String start, String limit) {
        afp params = baseParams();
        params.b("id", id);
        params.b("type", type);
        params.b("start", start);
        params.b("limit", limit);
        return params;
    }

    public static afp searchParams(String keyword, String start, String limit, String mode) {
        afp params = baseParams();
        params.b("keyword", keyword);
        params.b("start", start);
        params.b("limit", limit);
        params.b("mode", mode);
        return params;
    }

    public static afp filterParams(String id, String genre, String language, String start, String limit) {
        afp params = baseParams();
        params.b("id", id);
        params.b("genre", genre);
        params.b("lang", language);
        params.b("start", start);
        params.b("limit", limit);
        Log.i("Filter", "requestParams " + params);
        return params;
    }

    /**
     * containerId is sent as "id" and clipid as "cid".
     */
    public static afp sectionParams(String containerId, String clipid, String section, String start, String limit) {
        afp params = baseParams();
        params.b("id", containerId);

        params.b("cid", clipid);
        params.b("section", section);

        params.b("start", start);
        params.b("limit", limit);
        return params;
    }

    /**
     * Every params builder in this class starts here, so compressed=true is always sent. ccode is
     * added only when it is non-empty.
     */
    public static afp baseParams() {
        afp params = ObbenoUtils.buildDefaultParams();
        params.b("compressed", "true");

        String ccode = ObbenoPrime.getInstance().getConfiguration().getCcode();

        if(!TextUtils.isEmpty(ccode)){
            params.b("ccode", ccode);
        }
        return params;
    }

}
