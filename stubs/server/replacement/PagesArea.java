// Stand-in for the app's backend servers: the web pages that About opens (FAQ, terms, privacy policy).
package replacement;

import java.util.Map;

/**
 * GET /pages/{name}.html (the config's url.faq, url.tnc, url.privacy) and GET /{name} (the app's own
 * fallback URLs faq, terms, privacy): the page's title and paragraphs from data/pages.properties, as HTML.
 */
final class PagesArea {
    private PagesArea() {
    }

    static void register(ReplacementServer server) {
        Data data = server.data();
        server.route("GET", "/pages/([a-z]+)\\.html", r -> page(data, r.group(1)));
        server.route("GET", "/(faq|terms|privacy)", r -> page(data, r.group(1).equals("terms") ? "tnc" : r.group(1)));
    }

    private static Reply page(Data data, String name) throws Exception {
        Map<String, String> pages = data.properties("pages.properties");
        String title = pages == null ? null : pages.get(name + ".title");
        if (title == null) {
            return Reply.status(404, "no page " + name);
        }
        StringBuilder body = new StringBuilder("<h1>").append(Reply.esc(title)).append("</h1>");
        for (int i = 1; pages.containsKey(name + "." + i); i++) {
            body.append("<p>").append(Reply.esc(pages.get(name + "." + i))).append("</p>");
        }
        return Reply.html(title, body.toString());
    }
}
