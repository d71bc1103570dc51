// Stand-in for the app's backend servers: the content endpoints (container pages, search, autocomplete, clip info, thumbnails).
package replacement;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * From the catalogue:
 * GET /api/container/{path}?id&start&limit[&genre&lang | &type | &cid&section] (ContainerApi): a page of the
 * list named by id (a category, a container or a playlist; "recommended" with cid: the other clips, those of
 * the clip's genre, then of its category, first), narrowed by genre and lang ("all" or empty: any);
 * GET /api/search/getresults?keyword&start&limit&mode: the items whose title, genre, language or category
 * has a word starting with each word of the keyword, with a message;
 * GET /solr/vpsearch/select?q=kw:{prefix}*&rows (the search screen's suggestions): the titles, genres and
 * languages that start with the prefix ("?" one character) as Solr-style JSON;
 * GET /api/clip/{info|load}[/{id}]?id: the clip with its information rows, or with its avps;
 * GET /p/{type}/{id}/{size}.jpg (buildThumbnailUrl): a PNG in the item's colour.
 */
final class ContentArea {
    private final Data data;

    private ContentArea(Data data) {
        this.data = data;
    }

    static void register(ReplacementServer server) {
        ContentArea a = new ContentArea(server.data());
        server.route("GET", "/api/container/[^/]+", a::container);
        server.route("GET", "/api/search/getresults", a::search);
        server.route("GET", "/solr/vpsearch/select", a::autocomplete);
        server.route("GET", "/api/clip/(info|load)(?:/[^/]+)?", a::clip);
        server.route("GET", "/p/[^/]+/([^/]+)/(\\d+)\\.jpg", a::thumbnail);
    }

    private Reply container(Request r) throws Exception {
        Catalogue c = data.catalogue();
        String id = r.param("id");
        if (id == null || id.isEmpty()) {
            return Reply.status(400, "no id");
        }
        List<Catalogue.Node> list;
        Catalogue.Node named;
        if ("recommended".equals(id)) {
            Catalogue.Node clip = c.item(r.param("cid"));
            if (clip == null) {
                return Reply.status(404, "no clip " + r.param("cid"));
            }
            list = recommendations(c, clip);
            named = null;
        } else {
            named = find(c, id);
            if (named == null) {
                return Reply.status(404, "no category, container or playlist " + id);
            }
            list = named.tag.equals("category") ? c.categoryItems(named) : c.members(named);
            if (r.param("cid") != null) {
                list.remove(c.item(r.param("cid")));
            }
        }
        List<Catalogue.Node> narrowed = new ArrayList<>();
        for (Catalogue.Node n : list) {
            if (matches(r.param("genre"), n.get("genre")) && matches(r.param("lang"), n.get("lang"))) {
                narrowed.add(n);
            }
        }
        String title = named == null ? "Recommended" : named.get("title");
        return page(c, r, narrowed, "<container id=\"" + Reply.esc(id) + "\" title=\"" + Reply.esc(title) + "\"");
    }

    /** A category, container (on any home page) or playlist by id. */
    private static Catalogue.Node find(Catalogue c, String id) {
        Catalogue.Node item = c.item(id);
        if (item != null) {
            return item.tag.equals("playlist") ? item : null;
        }
        for (Catalogue.Node page : c.pages()) {
            for (Catalogue.Node category : page.children) {
                if (category.id().equals(id)) {
                    return category;
                }
                for (Catalogue.Node container : category.children) {
                    if (container.id().equals(id)) {
                        return container;
                    }
                }
            }
        }
        return null;
    }

    private static List<Catalogue.Node> recommendations(Catalogue c, Catalogue.Node clip) {
        Set<Catalogue.Node> list = new LinkedHashSet<>();
        for (String key : new String[] {"genre", "categoryid", null}) {
            for (Catalogue.Node n : c.items()) {
                if (n.tag.equals("clip") && n != clip && (key == null || same(n.get(key), clip.get(key)))) {
                    list.add(n);
                }
            }
        }
        return new ArrayList<>(list);
    }

    private static boolean same(String a, String b) {
        return a != null && a.equals(b);
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.isEmpty() || wanted.equalsIgnoreCase("all") || wanted.equalsIgnoreCase(value);
    }

    private Reply search(Request r) throws Exception {
        Catalogue c = data.catalogue();
        String keyword = r.param("keyword");
        if (keyword == null || keyword.trim().isEmpty()) {
            return Reply.status(400, "no keyword");
        }
        List<Catalogue.Node> found = new ArrayList<>();
        for (Catalogue.Node n : c.items()) {
            if (matchesAllWords(keyword, n)) {
                found.add(n);
            }
        }
        String message = found.isEmpty() ? "No results found for \"" + keyword + "\""
                : found.size() + (found.size() == 1 ? " result" : " results") + " for \"" + keyword + "\"";
        String mode = r.param("mode") == null ? "" : r.param("mode");
        return page(c, r, found, "<container id=\"search\" title=\"" + Reply.esc(keyword) + "\" mode=\""
                + Reply.esc(mode) + "\" message=\"" + Reply.esc(message) + "\"");
    }

    private static boolean matchesAllWords(String keyword, Catalogue.Node n) {
        String text = " " + (n.get("title") + " " + n.get("genre") + " " + n.get("lang") + " " + n.get("categoryid"))
                .toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ");
        for (String word : keyword.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!text.contains(" " + word)) {
                return false;
            }
        }
        return true;
    }

    /** The start/limit slice of {@code list} as {@code <rsp><container ...>items</container></rsp>}. */
    private static Reply page(Catalogue c, Request r, List<Catalogue.Node> list, String containerOpen) {
        int start;
        int limit;
        try {
            start = Integer.parseInt(r.param("start") == null ? "0" : r.param("start"));
            limit = Integer.parseInt(r.param("limit") == null ? "20" : r.param("limit"));
        } catch (NumberFormatException e) {
            return Reply.status(400, "start and limit must be numbers");
        }
        StringBuilder sb = new StringBuilder("<rsp status=\"ok\">").append(containerOpen).append('>');
        for (int i = Math.max(0, start); i < list.size() && i < start + limit; i++) {
            sb.append(c.itemXml(list.get(i)));
        }
        return Reply.xml(sb.append("</container></rsp>").toString());
    }

    private Reply autocomplete(Request r) throws Exception {
        String q = r.param("q");
        if (q == null || !q.startsWith("kw:")) {
            return Reply.status(400, "q must be kw:<prefix>*");
        }
        // A '*' inside the prefix is quoted here and matches only a literal star, because only
        // trailing stars are stripped; Solr treats a '*' anywhere in a wildcard term as any run of
        // characters.
        String prefix = q.substring(3).replaceAll("\\*+$", "").toLowerCase(Locale.ROOT);
        StringBuilder regex = new StringBuilder();
        for (char ch : prefix.toCharArray()) {
            regex.append(ch == '?' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        Pattern start = Pattern.compile(regex + ".*", Pattern.DOTALL);
        int rows = r.param("rows") == null ? 10 : Integer.parseInt(r.param("rows"));
        Set<String> keywords = new LinkedHashSet<>();
        for (Catalogue.Node n : data.catalogue().items()) {
            for (String key : new String[] {"title", "genre", "lang"}) {
                String kw = n.get(key) == null ? null : n.get(key).toLowerCase(Locale.ROOT);
                // The rows cap is applied while collecting, so numFound below never exceeds rows;
                // Solr reports in numFound the total number of matching documents, whatever rows
                // asks for.
                if (kw != null && keywords.size() < rows && start.matcher(kw).matches()) {
                    keywords.add(kw);
                }
            }
        }
        StringBuilder docs = new StringBuilder();
        for (String kw : keywords) {
            docs.append(docs.length() == 0 ? "" : ",").append("{\"kw\":\"")
                    .append(kw.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
        }
        // The start in the reply is fixed at 0 and no start parameter is read; Solr honours start
        // and echoes it.
        return new Reply(200, "text/json; charset=utf-8", ("{\"response\":{\"numFound\":" + keywords.size()
                + ",\"start\":0,\"docs\":[" + docs + "]}}").getBytes(StandardCharsets.UTF_8));
    }

    private Reply clip(Request r) throws Exception {
        Catalogue c = data.catalogue();
        Catalogue.Node clip = c.item(r.param("id"));
        if (clip == null) {
            return Reply.status(404, "no clip " + r.param("id"));
        }
        String item = c.itemXml(clip);
        StringBuilder sb = new StringBuilder("<rsp status=\"ok\"><clip").append(item, "<item".length(), item.length() - 2)
                .append('>');
        if (r.group(1).equals("info")) {
            infoRow(sb, "title", "Title", clip.get("title"));
            infoRow(sb, "genre", "Genre", clip.get("genre"));
            infoRow(sb, "language", "Language", clip.get("lang"));
            if (clip.get("tdur") != null) {
                infoRow(sb, "duration", "Duration", Integer.parseInt(clip.get("tdur")) / 60 + " min");
            }
            infoRow(sb, "description", "Description", clip.get("description"));
        } else {
            for (String key : new String[] {"genre", "lang"}) {
                if (clip.get(key) != null) {
                    sb.append(Reply.avp(key, clip.get(key)));
                }
            }
        }
        return Reply.xml(sb.append("</clip></rsp>").toString());
    }

    private static void infoRow(StringBuilder sb, String id, String title, String value) {
        if (value != null) {
            sb.append("<item id=\"").append(id).append("\" title=\"").append(title).append("\" value=\"")
                    .append(Reply.esc(value)).append("\"/>");
        }
    }

    /** A plain PNG in the item's colour: 320x180 for the carousel (size 4), else 160x90. */
    private Reply thumbnail(Request r) throws Exception {
        Catalogue.Node n = data.catalogue().item(r.group(1));
        if (n == null || n.get("thumb") == null) {
            return Reply.status(404, "no thumbnail for " + r.group(1));
        }
        int rgb = Integer.parseInt(n.get("thumb").substring(1), 16);
        boolean cover = r.group(2).equals("4");
        return new Reply(200, "image/png", png(cover ? 320 : 160, cover ? 180 : 90, rgb));
    }

    private static byte[] png(int width, int height, int rgb) {
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, i = 0; y < height; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < width; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] head = ByteBuffer.allocate(8).putInt(body.length).put(type.getBytes(StandardCharsets.US_ASCII)).array();
        CRC32 crc = new CRC32();
        crc.update(head, 4, 4);
        crc.update(body);
        out.write(head, 0, 8);
        out.write(body, 0, body.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }
}
