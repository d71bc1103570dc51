// Stand-in for the app's backend servers: stream access, HLS playlists and media, DRM keys, provisioning, VAST ads, appliance registration.
package replacement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Clips of the catalogue as the player and the downloader fetch them, from data/media.properties and data/ads.properties:
 * <ul>
 * <li>GET|POST /api/wapi/getclip?cid= (ClipAccessClient): where its HLS stream is (a ClipAccessResponse);
 * <li>GET /media/{id}/{id}[_{profile}].m3u8 and .../{id}_{profile}.ts on the media host's own port
 * ({@link #MEDIA_PORT}): one AES-128 segment per clip, whose key line names /api/appsdrm/hlskey, signed as the
 * app's local key server checks it; the media with Range (206, 416). Its own listener, because the app reads the
 * {@code Content-Range} header by that exact name, and the JDK server would send {@code Content-range};
 * <li>GET /api/appsdrm/getkey (ClipDownloader) and /api/appsdrm/hlskey (a player): the clip's 16 key bytes after the
 * signature check; GET /api/appsdrm/provision (DrmProvisionRequests);
 * <li>GET {adsap} (AdRequests): a VAST inline ad with its media (/ads/{ad}_{bitrate}.ts) and tracking URLs
 * (/api/ads/track/{ad}/{event}, kept in the request log);
 * <li>GET /cgi-bin/StoreMacIPAndUserID.py (ApplianceManager): the appliance's registration of a device and user.
 * </ul>
 */
final class MediaArea {
    /** The media host's port: urlpath in stream access replies points here. */
    static final int MEDIA_PORT = 8081;
    private static final Pattern MEDIA = Pattern.compile("/media/([^/]+)/([^/_.]+)(?:_(\\d+))?\\.(m3u8|ts)");

    private final ReplacementServer server;
    private final Data data;
    /** Encrypted media per "{id}_{profile}", made on first request. */
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    /** Appliance registrations: device MAC to user id. */
    private final Map<String, String> registered = new ConcurrentHashMap<>();

    private MediaArea(ReplacementServer server) {
        this.server = server;
        this.data = server.data();
    }

    static void register(ReplacementServer s) {
        MediaArea a = new MediaArea(s);
        s.route("*", "/api/wapi/getclip", a::streamAccess);
        s.route("*", "/api/appsdrm/getkey", a::downloadKey);
        s.route("GET", "/api/appsdrm/hlskey", a::streamKey);
        s.route("GET", "/api/appsdrm/provision", a::provision);
        s.route("GET", "/api/ads/vast", a::vast);
        s.route("GET", "/api/ads/track/([^/]+)/([^/]+)", r -> Reply.text("tracked " + r.group(2)));
        s.route("GET", "/ads/([^/_]+)_(\\d+)\\.ts", a::adMedia);
        s.route("GET", "/cgi-bin/StoreMacIPAndUserID\\.py", a::registration);
        try {
            a.listen();
        } catch (IOException e) {
            throw new UncheckedIOException("media host port " + MEDIA_PORT, e);
        }
    }

    private Map<String, String> settings() throws IOException {
        return data.properties("media.properties");
    }

    private Catalogue.Node clip(String id) throws Exception {
        Catalogue.Node n = id == null ? null : data.catalogue().item(id);
        return n != null && n.tag.equals("clip") ? n : null;
    }

    /** Where the clip streams from; args carries the user, whose login token signs the playlist's key line. */
    private Reply streamAccess(Request r) throws Exception {
        Catalogue.Node clip = clip(r.param("cid"));
        if (clip == null) {
            return Reply.xml("<result><complete>true</complete><error>no clip " + Reply.esc("" + r.param("cid"))
                    + "</error></result>");
        }
        Reply gate = BillingArea.of(server).streamGate(r, clip);
        if (gate != null) {
            return gate;
        }
        String user = r.param("userid");
        Map<String, String> settings = settings();
        return Reply.xml("<result><complete>true</complete><urlpath>http://" + settings.get("media.host") + ":"
                + MEDIA_PORT + "/media</urlpath><hlsfile>" + clip.id() + ".m3u8</hlsfile><tdirforwhole>" + clip.id()
                + "</tdirforwhole><prefixforwhole>" + clip.id() + "</prefixforwhole><profileforwhole>"
                + settings.get("profiles") + "</profileforwhole><args>?user=" + (user == null ? "" : Reply.esc(user))
                + "</args></result>");
    }

    /** The app's own signature of a key request: md5 of the app session id and the app's key. */
    private Reply downloadKey(Request r) throws Exception {
        Catalogue.Node clip = clip(r.param("cid"));
        if (clip == null) {
            return Reply.status(404, "no clip " + r.param("cid"));
        }
        if (!md5(r.param("appsessid") + settings().get("app.key")).equals(r.param("sig"))) {
            return Reply.status(403, "bad signature");
        }
        return new Reply(200, "application/octet-stream", key(clip.id()));
    }

    private Reply streamKey(Request r) throws Exception {
        Catalogue.Node clip = clip(r.param("cid"));
        if (clip == null) {
            return Reply.status(404, "no clip " + r.param("cid"));
        }
        if (!keySignature(r.param("user"), clip.id()).equals(r.param("sig"))) {
            return Reply.status(403, "bad signature");
        }
        return new Reply(200, "application/octet-stream", key(clip.id()));
    }

    /** As the app's local key server checks it: md5 of the user's login token, the clip id and the app's key. */
    private String keySignature(String user, String clipId) throws Exception {
        return md5(loginToken(user) + clipId + settings().get("app.key"));
    }

    /**
     * The login token the app holds for the user: the sid of their latest login; "" for a user who never signed in
     * (a guest under the install's uid); null without a user.
     */
    private String loginToken(String user) {
        AccountArea accounts = AccountArea.of(server);
        AccountArea.Account account = user == null ? null : accounts.user(user);
        synchronized (accounts) {
            return user == null ? null : account == null || account.sessions.isEmpty() ? ""
                    : account.sessions.get(account.sessions.size() - 1)[0];
        }
    }

    private Reply provision(Request r) {
        String device = r.param("vmxdevid");
        if (device == null || device.isEmpty() || device.equals("null")) {
            return Reply.status(400, "no vmxdevid");
        }
        return Reply.xml("<provision status=\"success\" vmxdevid=\"" + Reply.esc(device) + "\"/>");
    }

    /** The inline ad for the clip (cid): one of data/ads.properties' ads, picked by the clip id. */
    private Reply vast(Request r) throws Exception {
        Map<String, String> ads = data.properties("ads.properties");
        String[] ids = ads.get("ads").trim().split("\\s+");
        String cid = r.param("cid") == null ? "" : r.param("cid");
        String ad = ids[Math.floorMod(cid.hashCode(), ids.length)];
        String track = "https://" + r.host() + "/api/ads/track/" + ad + "/";
        StringBuilder sb = new StringBuilder("<VAST version=\"2.0\"><Ad id=\"" + ad + "\"><InLine><AdSystem>replacement</AdSystem><AdTitle>")
                .append(Reply.esc(ads.get(ad + ".title"))).append("</AdTitle><Impression><![CDATA[").append(track)
                .append("impression?cid=").append(cid).append("]]></Impression><Creatives><Creative><Linear><Duration>00:00:")
                .append(String.format("%02d", Integer.parseInt(ads.get(ad + ".seconds")))).append("</Duration><TrackingEvents>");
        for (String event : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            sb.append("<Tracking event=\"").append(event).append("\"><![CDATA[").append(track).append(event)
                    .append("?cid=").append(cid).append("]]></Tracking>");
        }
        sb.append("</TrackingEvents><MediaFiles>");
        String mediaHost = settings().get("media.host");
        for (String bitrate : ads.get(ad + ".bitrates").trim().split("\\s+")) {
            sb.append("<MediaFile delivery=\"progressive\" type=\"video/mp2t\" bitrate=\"").append(bitrate)
                    .append("\"><![CDATA[http://").append(mediaHost).append("/ads/").append(ad).append('_')
                    .append(bitrate).append(".ts]]></MediaFile>");
        }
        return Reply.xml(sb.append("</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>").toString());
    }

    private Reply adMedia(Request r) throws Exception {
        String seconds = data.properties("ads.properties").get(r.group(1) + ".seconds");
        if (seconds == null) {
            return Reply.status(404, "no ad " + r.group(1));
        }
        byte[] body = transportStream("ad:" + r.group(1), Integer.parseInt(seconds) * Integer.parseInt(r.group(2)) * 10);
        return ranged(body, r.header("Range"));
    }

    /** Registers (or, with duration 0, unregisters) the device and user the appliance sees. */
    private Reply registration(Request r) {
        String mac = unquote(r.param("macid"));
        String user = unquote(r.param("userid"));
        boolean known = !mac.isEmpty() && !mac.contains("$") && !user.isEmpty() && !user.contains("$")
                && !unquote(r.param("ip")).contains("$");
        if (known && "0".equals(unquote(r.param("duration")))) {
            known = registered.remove(mac) != null;
        } else if (known) {
            registered.put(mac, user);
        }
        return new Reply(200, "application/json", ("{\"result\":\"" + known + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static String unquote(String v) {
        return v == null ? "" : v.replace("'", "");
    }

    // The media host: playlists and media on their own listener.

    private void listen() throws IOException {
        final ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), MEDIA_PORT));
        server.closeWith(socket);
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = socket.accept();
                    new Thread(() -> answer(s), "media-request").start();
                }
            } catch (IOException e) {
                // closed with the server
            }
        }, "media-host");
        accept.setDaemon(true);
        accept.start();
    }

    private void answer(Socket s) {
        try (Socket socket = s; OutputStream out = socket.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] line = ("" + in.readLine()).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
                }
            }
            Reply reply;
            if (line.length < 3) {
                reply = Reply.status(400, "bad request line");
            } else {
                String path = line[1].split("\\?")[0];
                Map<String, String> query = Request.parse(line[1].contains("?") ? line[1].substring(line[1].indexOf('?') + 1) : null);
                reply = server.failure(line[0], path);
                if (reply == null) {
                    try {
                        reply = media(path, query, headers.get("range"));
                    } catch (Exception e) {
                        reply = Reply.status(500, e.toString());
                    }
                }
            }
            out.write(reply.raw("HEAD".equals(line[0])));
        } catch (IOException e) {
            // the client went away
        }
    }

    private Reply media(String path, Map<String, String> query, String range) throws Exception {
        Matcher m = MEDIA.matcher(path);
        Catalogue.Node clip = m.matches() ? clip(m.group(1)) : null;
        if (clip == null || !m.group(1).equals(m.group(2)) || m.group(4).equals("ts") && m.group(3) == null) {
            return Reply.status(404, "no media " + path);
        }
        Map<String, String> settings = settings();
        int profile = m.group(3) != null ? Integer.parseInt(m.group(3)) : Integer.parseInt(settings.get("stream.profile"));
        if (profile < 1 || profile > Integer.parseInt(settings.get("profiles"))) {
            return Reply.status(404, "no profile " + profile + " of clip " + clip.id());
        }
        if (m.group(4).equals("m3u8")) {
            String user = query.get("user");
            String seconds = clip.get("tdur");
            String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + seconds + "\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    + "#EXT-X-KEY:METHOD=AES-128,URI=\"https://drmhost.example/api/appsdrm/hlskey?cid=" + clip.id()
                    + (user == null || user.isEmpty() ? "" : "&user=" + user) + "&sig=" + keySignature(user, clip.id())
                    + "\"\n#EXTINF:" + seconds + ".0,\n" + clip.id() + "_" + profile + ".ts\n#EXT-X-ENDLIST\n";
            return new Reply(200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
        }
        byte[] body = media.computeIfAbsent(clip.id() + "_" + profile, k -> encrypted(clip, profile));
        return ranged(body, range);
    }

    /** The whole body (200), the asked part (206 with Content-Range), or 416 past its end. */
    private static Reply ranged(byte[] body, String range) {
        if (range == null || !range.startsWith("bytes=")) {
            return new Reply(200, "video/mp2t", body);
        }
        String[] ends = range.substring(6).split("-", -1);
        long first = Long.parseLong(ends[0].trim());
        long last = ends[1].trim().isEmpty() ? body.length - 1 : Math.min(Long.parseLong(ends[1].trim()), body.length - 1);
        if (first >= body.length || first > last) {
            return Reply.status(416, "range past the end").header("Content-Range", "bytes */" + body.length);
        }
        return new Reply(206, "video/mp2t", Arrays.copyOfRange(body, (int) first, (int) last + 1))
                .header("Content-Range", "bytes " + first + "-" + last + "/" + body.length);
    }

    /** The clip's segment: MPEG-TS packets, AES-128-CBC with its key, IV 0 (media sequence 0). */
    private byte[] encrypted(Catalogue.Node clip, int profile) {
        try {
            int size = Integer.parseInt(clip.get("tdur")) * profile * Integer.parseInt(settings().get("bytes.per.second.per.profile"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(clip.id()), "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(transportStream(clip.id() + "_" + profile, size));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** About {@code size} bytes of 188-byte packets, each starting with the sync byte 0x47, filled from the seed. */
    private static byte[] transportStream(String seed, int size) {
        byte[] ts = new byte[Math.max(1, (size + 187) / 188) * 188];
        int h = seed.hashCode();
        for (int i = 0; i < ts.length; i++) {
            ts[i] = i % 188 == 0 ? 0x47 : (byte) (h + i * 31 + i / 188);
        }
        return ts;
    }

    /** The clip's AES-128 key: HMAC-SHA256 of its id under the server's key secret, first 16 bytes. */
    private byte[] key(String clipId) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(settings().get("key.secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Arrays.copyOf(mac.doFinal(clipId.getBytes(StandardCharsets.UTF_8)), 16);
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
