// Stand-in for the app's backend servers: the account endpoints (login, sign-up, password reset and change, profile) and the URL shortener.
package replacement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Keeps the users: POST /api/apps/login (password checked as MD5 hex; a Facebook, Google+, guest or mobile-number
 * account, sent without a password, is taken on the word of its type), /api/apps/signup (a known user id is refused with accountexists), /api/users/resetpasswd
 * (a reset mail to a known e-mail user, kept in {@link #outbox()}), /api/users/changepasswd (the old password
 * checked), /api/users/setemailuserdata (profile fields kept and sent back at login). Bodies are
 * {@code <request><avp a="key">value</avp>...</request>}; replies are a LoginResponse
 * {@code <response status="..." reason="..."><avp a="key">value</avp>...<peer sid dev since/></response>}.
 * New users get data/accounts.properties' "new." values (billing status and expiry: unsubscribed);
 * a sign-up naming a known referrer counts an accepted invite for the referrer.
 * GET /y?u=LONG (UrlShortener) answers a code, the same for the same URL; GET /y?y=CODE redirects back to it.
 */
public final class AccountArea {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /** One user as the server keeps it: password (MD5 hex), id type, avps sent at login, sessions. */
    public static final class Account {
        public final String userId;
        public final String type;
        public String passwd;
        /** billing_status, billing_expiry (ms), statusinfo, billing_gateway, billpartner, profile and invite counters */
        public final Map<String, String> avps = new LinkedHashMap<>();
        final List<String[]> sessions = new ArrayList<>();

        Account(String userId, String type, String passwd) {
            this.userId = userId;
            this.type = type;
            this.passwd = passwd;
        }
    }

    private final Data data;
    private final Map<String, Account> users = new LinkedHashMap<>();
    private final List<String> outbox = new ArrayList<>();
    private final Map<String, String> codes = new LinkedHashMap<>();
    private final List<String> urls = new ArrayList<>();

    private AccountArea(Data data) {
        this.data = data;
    }

    static void register(ReplacementServer server) {
        AccountArea a = server.keep(new AccountArea(server.data()));
        server.route("POST", "/api/apps/login", a::login);
        server.route("POST", "/api/apps/signup", a::signup);
        server.route("POST", "/api/users/resetpasswd", a::resetPassword);
        server.route("POST", "/api/users/changepasswd", a::changePassword);
        server.route("POST", "/api/users/setemailuserdata", a::setUserData);
        server.route("GET", "/y", a::shortLink);
    }

    /** The account area of a running server (for other areas and tests). */
    public static AccountArea of(ReplacementServer server) {
        return server.area(AccountArea.class);
    }

    /** The user with this id, or null. */
    public synchronized Account user(String userId) {
        return users.get(userId);
    }

    /** "to: text" of each mail the server has sent. */
    public synchronized List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    private synchronized Reply login(Request r) throws Exception {
        Map<String, String> in = avps(r);
        String userId = in.get("userid");
        String type = in.getOrDefault("useridtype", "email");
        String passwd = in.getOrDefault("passwd", "");
        Account account = users.get(userId);
        boolean social = List.of("facebook", "gplus", "guest", "msisdn").contains(type);
        if (userId == null || userId.isEmpty()) {
            return failure("authfailure");
        }
        if (social && account == null) {
            account = create(userId, type, "", in);
            for (String key : new String[] {"username", "usergender", "userdob", "userpicture"}) {
                if (in.get(key) != null && !in.get(key).isEmpty()) {
                    account.avps.put(key, in.get(key));
                }
            }
        } else if (account == null || !(social ? account.type.equals(type) : account.passwd.equalsIgnoreCase(passwd))) {
            return failure("authfailure");
        }
        return session(r, account, in);
    }

    private synchronized Reply signup(Request r) throws Exception {
        Map<String, String> in = avps(r);
        String userId = in.get("userid");
        String passwd = in.get("passwd");
        if (userId == null || !EMAIL.matcher(userId).matches() || passwd == null || !passwd.matches("[0-9a-fA-F]{32}")) {
            return failure("invalid");
        }
        if (users.containsKey(userId)) {
            return failure("accountexists");
        }
        Account account = create(userId, in.getOrDefault("useridtype", "email"), passwd, in);
        String phone = in.get("usermsisdn");
        if (phone != null && !phone.isEmpty()) {
            account.avps.put("userphone", phone);
        }
        Account referrer = users.get(in.get("referreruserid"));
        if (referrer != null && referrer != account) {
            int days = Integer.parseInt(data.properties("accounts.properties").get("referral.freedays"));
            add(referrer, "invitesaccepted", 1);
            add(referrer, "freedaysearned", days);
            add(referrer, "freedaysremaining", days);
        }
        return session(r, account, in);
    }

    private synchronized Reply resetPassword(Request r) {
        Account account = users.get(r.param("userid"));
        if (account == null || !account.type.equals("email")) {
            return failure("authfailure");
        }
        outbox.add(account.userId + ": password reset requested; follow the link in this mail to choose a new password");
        return Reply.xml("<response status=\"success\"/>");
    }

    private synchronized Reply changePassword(Request r) throws Exception {
        Map<String, String> in = avps(r);
        Account account = users.get(in.getOrDefault("userid", r.param("userid")));
        String next = in.get("newpasswd");
        if (account == null || !account.passwd.equalsIgnoreCase(in.getOrDefault("oldpasswd", ""))) {
            return new Reply(403, "text/xml; charset=utf-8",
                    "<response status=\"failure\" reason=\"authfailure\"/>".getBytes(StandardCharsets.UTF_8));
        }
        if (next == null || !next.matches("[0-9a-fA-F]{32}")) {
            return Reply.status(400, "no new password");
        }
        account.passwd = next;
        return Reply.xml("<response status=\"success\"/>");
    }

    private synchronized Reply setUserData(Request r) throws Exception {
        Account account = users.get(r.param("userid"));
        if (account == null) {
            return Reply.status(404, "no user " + r.param("userid"));
        }
        Map<String, String> in = avps(r);
        for (String key : new String[] {"username", "userphone", "usergender", "userdob"}) {
            if (in.containsKey(key)) {
                account.avps.put(key, in.get(key));
            }
        }
        return Reply.xml("<response status=\"success\"/>");
    }

    private synchronized Reply shortLink(Request r) {
        String url = r.param("u");
        if (url != null && !url.isEmpty()) {
            String code = codes.get(url);
            if (code == null) {
                urls.add(url);
                code = Integer.toString(urls.size() + 1295, 36); // "100" onwards
                codes.put(url, code);
            }
            return Reply.text(code);
        }
        String code = r.param("y");
        int index = code == null ? -1 : Integer.parseInt(code, 36) - 1296;
        if (index < 0 || index >= urls.size()) {
            return Reply.status(404, "no short link " + code);
        }
        return Reply.status(302, "moved").header("Location", urls.get(index));
    }

    private Account create(String userId, String type, String passwd, Map<String, String> in) throws Exception {
        Account account = new Account(userId, type, passwd);
        for (Map.Entry<String, String> e : data.properties("accounts.properties").entrySet()) {
            if (e.getKey().startsWith("new.")) {
                account.avps.put(e.getKey().substring(4), e.getValue());
            }
        }
        // a subscription the previous (guest) user holds here carries over to the new account
        Account old = users.get(in.get("useridold"));
        if (old != null && Long.parseLong(old.avps.getOrDefault("billing_expiry", "0")) > System.currentTimeMillis()) {
            for (String key : new String[] {"billing_status", "billing_expiry", "statusinfo", "billing_gateway", "billpartner"}) {
                if (old.avps.containsKey(key)) {
                    account.avps.put(key, old.avps.get(key));
                }
            }
        }
        users.put(userId, account);
        return account;
    }

    /** A new session for the account: success with its avps, a new sid, and the account's other sessions as peers. */
    private Reply session(Request r, Account account, Map<String, String> in) {
        String sid = UUID.randomUUID().toString();
        StringBuilder sb = new StringBuilder("<response status=\"success\">");
        sb.append(Reply.avp("sid", sid));
        for (Map.Entry<String, String> e : account.avps.entrySet()) {
            sb.append(Reply.avp(e.getKey(), e.getValue()));
        }
        for (String[] s : account.sessions) {
            sb.append("<peer sid=\"").append(Reply.esc(s[0])).append("\" dev=\"").append(Reply.esc(s[1]))
                    .append("\" since=\"").append(s[2]).append("\"/>");
        }
        String device = (r.param("make") == null ? "" : r.param("make") + " ") + (r.param("model") == null ? "" : r.param("model"));
        account.sessions.add(new String[] {sid, device.trim(), Long.toString(System.currentTimeMillis())});
        return Reply.xml(sb.append("</response>").toString()).header("X-VPRIME-RANDOM", UUID.randomUUID().toString());
    }

    private static void add(Account account, String key, int n) {
        account.avps.put(key, Integer.toString(Integer.parseInt(account.avps.getOrDefault(key, "0")) + n));
    }

    private static Reply failure(String reason) {
        return Reply.xml("<response status=\"failure\" reason=\"" + reason + "\"/>");
    }

    /** The avps of a request body ({@code <request><avp a="k">v</avp>...}); none for an empty body. */
    private static Map<String, String> avps(Request r) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        if (r.body().length == 0) {
            return map;
        }
        for (Catalogue.Node avp : Catalogue.Node.read(new ByteArrayInputStream(r.body())).children) {
            if (avp.tag.equals("avp")) {
                map.put(avp.get("a"), avp.text);
            }
        }
        return map;
    }
}
