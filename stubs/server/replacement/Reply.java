// Stand-in for the app's backend servers: a reply a handler computed.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Status, content type, extra headers and body of one reply. */
public final class Reply {
    private final int status;
    private final String type;
    private final byte[] body;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public Reply(int status, String type, byte[] body) {
        this.status = status;
        this.type = type;
        this.body = body;
    }

    public static Reply xml(String xml) {
        return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply text(String text) {
        return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** An error or empty status, its body a line naming this server and why. */
    public static Reply status(int status, String why) {
        return new Reply(status, "text/plain; charset=utf-8",
                ("replacement server: " + why).getBytes(StandardCharsets.UTF_8));
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** Escapes text for an XML attribute or element. */
    public static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** {@code <avp a="key">value</avp>}, the app's key/value element. */
    public static String avp(String key, String value) {
        return "<avp a=\"" + esc(key) + "\">" + esc(value) + "</avp>";
    }

    /** A web page: the title (escaped here) in its head, the body as given. */
    public static Reply html(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", ("<html><head><title>" + esc(title) + "</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** The reply as HTTP/1.1 bytes with its header names exactly as given (for an area's own listener). */
    byte[] raw(boolean head) {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(status < 300 ? " OK" : " Error")
                .append("\r\nContent-Type: ").append(type).append("\r\nContent-Length: ").append(body.length)
                .append("\r\nConnection: close\r\n");
        for (Map.Entry<String, String> h : headers.entrySet()) {
            sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        byte[] top = sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = Arrays.copyOf(top, top.length + (head ? 0 : body.length));
        if (!head) {
            System.arraycopy(body, 0, all, top.length, body.length);
        }
        return all;
    }

    void send(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        for (Map.Entry<String, String> h : headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        boolean empty = body.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!empty) {
                out.write(body);
            }
        }
    }
}
