// Stand-in for the app's backend servers: the start-up endpoints (app config, bootstrap, server time, home page).
package replacement;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * GET /api/apps/{appId} (AddressChecker): data/apps/{appId}.properties as a Config; GET /{name}.xml
 * (BootStrapChecker, at the appliance base URL): data/bootstrap/{name}.properties as a BootstrapResponse;
 * GET /api/exttime (TimeSyncHandler): this machine's time in ms; GET /homepage/{page}.xml (the config's
 * homepage.xml): that page of the catalogue as a HomePage.
 */
final class StartupArea {
    /** Install ids that have fetched their config: a later config tells them new.user=0. */
    private final Set<String> installs = new HashSet<>();
    private final Data data;

    private StartupArea(Data data) {
        this.data = data;
    }

    static void register(ReplacementServer server) {
        StartupArea a = new StartupArea(server.data());
        server.route("GET", "/api/apps/([^/]+)", a::config);
        server.route("GET", "/api/exttime", r -> Reply.text(Long.toString(System.currentTimeMillis())));
        server.route("GET", "/homepage/([^/]+)\\.xml", a::homePage);
        server.route("GET", "/([^/]+)\\.xml", a::bootstrap);
    }

    private Reply config(Request r) throws Exception {
        Map<String, String> avps = data.properties("apps/" + r.group(1) + ".properties");
        if (avps == null) {
            return Reply.status(404, "unknown app id " + r.group(1));
        }
        String iid = r.param("iid");
        String acct = r.param("acct");
        if (acct == null) {
            return Reply.status(400, "no acct");
        }
        // acct is key:value:key:value..., values URL-encoded (ObbenoUtils.buildCommonInfo)
        String[] fields = acct.split(":");
        for (int i = 0; iid == null && i + 1 < fields.length; i += 2) {
            if (fields[i].equals("iid")) {
                iid = URLDecoder.decode(fields[i + 1], StandardCharsets.UTF_8);
            }
        }
        if (iid == null || iid.isEmpty()) {
            return Reply.status(400, "no install id in iid or acct");
        }
        synchronized (installs) {
            avps.put("new.user", installs.add(iid) ? "1" : "0");
        }
        avps.put("uid", UUID.nameUUIDFromBytes(("uid:" + iid).getBytes(StandardCharsets.UTF_8)).toString());
        avps.put("ip", r.remoteAddress());
        if (r.param("countrycode") != null) {
            avps.put("ccode", r.param("countrycode"));
        }
        return Reply.xml(avpXml("<config status=\"success\" timestamp=\"" + System.currentTimeMillis() + "\">",
                avps, "</config>"));
    }

    private Reply bootstrap(Request r) throws Exception {
        Map<String, String> avps = data.properties("bootstrap/" + r.group(1) + ".properties");
        if (avps == null) {
            return Reply.status(404, "no bootstrap named " + r.group(1));
        }
        String sap = "http://" + r.host() + "/";
        avps.put("sap", sap);
        String home = avps.get("homepage.xml");
        if (home != null && !home.contains("://")) {
            avps.put("homepage.xml", sap + home);
        }
        return Reply.xml(avpXml("<bootstrap status=\"success\">", avps, "</bootstrap>"));
    }

    private Reply homePage(Request r) throws Exception {
        Catalogue c = data.catalogue();
        Catalogue.Node page = c.page(r.group(1));
        if (page == null) {
            return Reply.status(404, "no home page " + r.group(1));
        }
        StringBuilder sb = new StringBuilder("<page><body>");
        for (Catalogue.Node category : page.children) {
            sb.append(c.categoryXml(category));
        }
        return Reply.xml(sb.append("</body></page>").toString());
    }

    private static String avpXml(String open, Map<String, String> avps, String close) {
        StringBuilder sb = new StringBuilder(open);
        for (Map.Entry<String, String> e : avps.entrySet()) {
            sb.append(Reply.avp(e.getKey(), e.getValue()));
        }
        return sb.append(close).toString();
    }
}
