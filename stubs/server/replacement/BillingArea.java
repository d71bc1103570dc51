// Stand-in for the app's backend servers: billing (packages, carrier number, subscribe, consent page, report, unsubscribe, query, coupons) and the clip access gate.
package replacement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Every user starts unpaid (DEACTIVATED, expiry 0; a user AccountArea knows starts from its billing values, and
 * AccountArea gets each change back for the next login). Only a test's own call pays: {@link #markPaid} (the
 * user holds a paid carrier pack: the app learns it from its next confirmation, status query or Play report)
 * or {@link #addCoupon} (a promo code that activates once). Users are told apart
 * by the app's {@code userid} parameter (else its install id). Replies are BillingSubscribe-shaped: status
 * attribute, then tid, redirect, expiry (epoch ms), bstatus, statusinfo, billing_gateway, billpartner, message.
 * Clip access: {@link #streamGate}.
 */
public final class BillingArea {
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** One user's subscription as the billing server sees it. */
    private static final class Account {
        final String user;
        String status = "DEACTIVATED";
        String info = "";
        String gateway = "";
        String partner = "";
        String pkg = "";
        long expiry;
        /** set by markPaid: what the carrier or store has been paid up to */
        long paidUntil;

        Account(String user) {
            this.user = user;
        }
    }

    /** A carrier subscription waiting on its consent page. */
    private static final class Pending {
        final String user;
        final Catalogue.Node pkg;

        Pending(String user, Catalogue.Node pkg) {
            this.user = user;
            this.pkg = pkg;
        }
    }

    private final ReplacementServer server;
    private final Data data;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Pending> pending = new HashMap<>();
    private final Map<String, Integer> coupons = new HashMap<>();
    private final Map<String, Integer> transcoded = new HashMap<>();

    private BillingArea(ReplacementServer server) {
        this.server = server;
        this.data = server.data();
    }

    static void register(ReplacementServer server) {
        BillingArea a = server.keep(new BillingArea(server));
        server.route("GET", "/api/billing/getpackages", a::packages);
        server.route("GET", "/api/billing/msisdn", a::msisdn);
        server.route("GET", "/api/billing/subscribe", a::subscribe);
        server.route("GET", "/api/billing/cg", a::consentPage);
        server.route("GET", "/api/billing/cgredirect", r -> Reply.html("Thank you", "<p>Returning to the app.</p>"));
        server.route("*", "/api/billing/reportaction", a::report);
        server.route("GET", "/api/billing/unsubscribe", a::unsubscribe);
        server.route("GET", "/api/billing/query", a::query);
        server.route("GET", "/api/coupon/verify", a::coupon);
    }

    /** The billing area of a running server, for tests. */
    public static BillingArea of(ReplacementServer server) {
        return server.area(BillingArea.class);
    }

    /** A test's own call: {@code userId} has paid the carrier for {@code days} days from now. */
    public synchronized void markPaid(String userId, int days) {
        Account a = account(userId);
        a.paidUntil = System.currentTimeMillis() + days * DAY;
        activate(a, "carrier", "", a.pkg, a.paidUntil);
        save(a);
    }

    /** A test's own call: a promo code good for one use of {@code days} days. */
    public synchronized void addCoupon(String code, int days) {
        coupons.put(code, days);
    }

    /** The billing status the server holds for a user (DEACTIVATED if it has never heard of it). */
    public synchronized String status(String userId) {
        return account(userId).status;
    }

    /** A user's subscription; a user the account server knows starts from its billing values. */
    private Account account(String user) {
        Account a = accounts.get(user);
        if (a == null) {
            a = new Account(user);
            AccountArea.Account known = AccountArea.of(server).user(user);
            if (known != null) {
                a.status = known.avps.getOrDefault("billing_status", a.status);
                a.expiry = Long.parseLong(known.avps.getOrDefault("billing_expiry", "0"));
                a.info = known.avps.getOrDefault("statusinfo", "");
                a.gateway = known.avps.getOrDefault("billing_gateway", "");
                a.partner = known.avps.getOrDefault("billpartner", "");
            }
            accounts.put(user, a);
        }
        return a;
    }

    /** The account server sends the same billing values at the user's next login. */
    private void save(Account a) {
        AccountArea.Account known = AccountArea.of(server).user(a.user);
        if (known != null) {
            known.avps.put("billing_status", a.status);
            known.avps.put("billing_expiry", Long.toString(a.expiry));
            known.avps.put("statusinfo", a.info);
            known.avps.put("billing_gateway", a.gateway);
            known.avps.put("billpartner", a.partner);
        }
    }

    private static String user(Request r) {
        String id = r.param("userid");
        if (id == null || id.isEmpty()) {
            id = r.param("iid") == null ? r.remoteAddress() : "iid:" + r.param("iid");
        }
        return id;
    }

    private Catalogue.Node pkg(String id) throws Exception {
        for (Catalogue.Node p : data.xml("billing/packages.xml").children) {
            if (p.tag.equals("package") && p.id().equals(id)) {
                return p;
            }
        }
        return null;
    }

    private Reply packages(Request r) throws Exception {
        Catalogue.Node file = data.xml("billing/packages.xml");
        StringBuilder sb = new StringBuilder("<billing status=\"success\">");
        for (String e : new String[] {"header", "description1", "description2", "description3", "redirectpage", "redirecttitle"}) {
            sb.append(el(e, file.get(e)));
        }
        for (Catalogue.Node c : file.children) {
            if (c.tag.equals("caption")) {
                sb.append("<caption lang=\"").append(Reply.esc(c.get("lang"))).append("\">")
                        .append(Reply.esc(c.text)).append("</caption>");
            }
        }
        sb.append("<packages>");
        String ccode = r.param("ccode");
        for (Catalogue.Node p : file.children) {
            if (p.tag.equals("package") && (ccode == null || p.get("ccode") == null || p.get("ccode").equalsIgnoreCase(ccode))) {
                sb.append(p.element(""));
            }
        }
        return Reply.xml(sb.append("</packages></billing>").toString());
    }

    /** The carrier's number lookup: needs the carrier's header, knows the numbers of data's addresses. */
    private Reply msisdn(Request r) throws Exception {
        String carrier = r.header("x-carrier");
        if (carrier == null) {
            return Reply.xml("<response><status code=\"400\"/></response>");
        }
        String number = data.properties("billing/billing.properties").get("msisdn." + carrier + "." + r.remoteAddress());
        if (number == null) {
            return Reply.xml("<response><status code=\"404\"/></response>");
        }
        return Reply.xml("<response><status code=\"200\"/>" + el("msisdn", number) + "</response>");
    }

    private synchronized Reply subscribe(Request r) throws Exception {
        Catalogue.Node p = pkg(r.param("bpkgid"));
        String msisdn = r.param("msisdn");
        if (p == null || !"carrier".equals(p.get("gateway")) || !p.get("carrierid").equals(r.param("carrierid"))) {
            return Reply.xml(result("failure", null, "No such carrier package"));
        }
        if (msisdn == null || msisdn.isEmpty()) {
            return Reply.xml(result("failure", null, "Mobile number not known"));
        }
        String tid = UUID.randomUUID().toString();
        pending.put(tid, new Pending(user(r), p));
        return Reply.xml("<result status=\"success\">" + el("tid", tid)
                + el("redirect", "https://" + r.host() + "/api/billing/cg?tid=" + tid) + "</result>");
    }

    /** The carrier's consent page: the pack and its price, a confirm and a cancel link. */
    private synchronized Reply consentPage(Request r) {
        Pending p = pending.get(r.param("tid"));
        if (p == null) {
            return Reply.status(404, "no pending subscription " + r.param("tid"));
        }
        String back = "https://" + r.host() + "/api/billing/cgredirect?tid=" + r.param("tid") + "&action=";
        return Reply.html("Confirm your subscription", "<p>" + Reply.esc(p.pkg.get("carriername")) + "</p>"
                + "<a id=\"confirm\" href=\"" + back + "confirm\">Confirm</a> "
                + "<a id=\"cancel\" href=\"" + back + "cancel\">Cancel</a>");
    }

    private synchronized Reply report(Request r) throws Exception {
        Account a = account(user(r));
        Map<String, String> q = Request.parse(r.param("qstring"));
        long now = System.currentTimeMillis();
        if ("inapp".equals(r.param("gateway"))) {
            // a Play Store purchase counts once the store has been paid (markPaid)
            if (a.paidUntil > now) {
                activate(a, "inapp", "", "inapp", a.paidUntil);
                return Reply.xml(result("success", a, "Play Store subscription active"));
            }
            return Reply.xml(result("success", a, "Play Store purchase not confirmed"));
        }
        Pending p = pending.remove(q.get("tid") != null ? q.get("tid") : "" + r.param("tid"));
        if ("cancel".equals(q.get("action"))) {
            return Reply.xml(result("success", a, "Subscription cancelled"));
        }
        if (p == null || !p.user.equals(user(r)) || !"confirm".equals(q.get("action"))) {
            return Reply.xml(result("failure", a, "No such subscription request"));
        }
        a.pkg = p.pkg.id();
        if (a.paidUntil > now) {
            activate(a, "carrier", "", a.pkg, a.paidUntil);
            return Reply.xml(result("success", a, "Subscription activated till " + date(a.expiry)));
        }
        a.status = "ACT_INIT";
        a.info = "Activation in progress";
        a.gateway = "carrier";
        return Reply.xml(result("success", a, "Your request is with your carrier; the pack starts once it is charged"));
    }

    private static void activate(Account a, String gateway, String partner, String pkg, long until) {
        a.status = "ACTIVATED";
        a.info = "";
        a.gateway = gateway;
        a.partner = partner;
        a.pkg = pkg;
        a.expiry = until;
    }

    private synchronized Reply unsubscribe(Request r) {
        Account a = account(user(r));
        if (!"carrier".equals(a.gateway) || "DEACTIVATED".equals(a.status)) {
            return Reply.xml(result("success", a, "You have no carrier subscription to cancel"));
        }
        a.status = "DEACTIVATED";
        a.info = "";
        a.paidUntil = 0;
        String msg = a.expiry > System.currentTimeMillis()
                ? "You are unsubscribed; your pack stays valid till " + date(a.expiry) : "You are unsubscribed";
        return Reply.xml(result("success", a, msg));
    }

    private synchronized Reply query(Request r) {
        return Reply.xml(result("success", account(user(r)), null));
    }

    private synchronized Reply coupon(Request r) {
        Account a = account(user(r));
        Integer days = coupons.remove("" + r.param("coupon"));
        if (days == null) {
            return Reply.xml(result("failure", a, "Invalid promo code"));
        }
        long from = Math.max(System.currentTimeMillis(), a.expiry);
        activate(a, "offer", "coupon", "coupon", from + days * DAY);
        return Reply.xml(result("success", a, "Promo code applied, valid till " + date(a.expiry)));
    }

    /**
     * Clip access (MediaArea's getclip asks first; null lets it say where the stream is): a paid clip needs a
     * user who has paid, and a clip is still transcoding for its first rounds.
     */
    synchronized Reply streamGate(Request r, Catalogue.Node clip) throws Exception {
        if (!"false".equalsIgnoreCase(clip.get("paid")) && account(user(r)).expiry <= System.currentTimeMillis()) {
            return Reply.xml("<result><complete>true</complete><error>subscription required</error></result>");
        }
        int rounds = Integer.parseInt(data.properties("billing/billing.properties").getOrDefault("getclip.transcoding.rounds", "0"));
        if (transcoded.merge(clip.id(), 1, Integer::sum) <= rounds) {
            return Reply.xml("<result><complete>false</complete></result>");
        }
        return null;
    }

    private String result(String status, Account a, String message) {
        StringBuilder sb = new StringBuilder("<result status=\"").append(status).append("\">");
        if (a != null) {
            save(a);
            sb.append(el("expiry", Long.toString(a.expiry))).append(el("bstatus", a.status))
                    .append(el("statusinfo", a.info)).append(el("billing_gateway", a.gateway))
                    .append(el("billpartner", a.partner));
        }
        if (message != null) {
            sb.append(el("message", message));
        }
        return sb.append("</result>").toString();
    }

    private static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** {@code <tag>text</tag>}, or nothing for null or empty text. */
    private static String el(String tag, String text) {
        return text == null || text.isEmpty() ? "" : "<" + tag + ">" + Reply.esc(text) + "</" + tag + ">";
    }
}
