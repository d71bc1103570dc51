// Stand-in for the app's backend servers: one request as a handler sees it.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

/** Host, route groups, headers, body, and the query and form parameters (decoded, merged). */
public final class Request {
    private final HttpExchange exchange;
    private final Matcher route;
    private final byte[] body;
    private final Map<String, String> params = new LinkedHashMap<>();

    Request(HttpExchange exchange, Matcher route) throws IOException {
        this.exchange = exchange;
        this.route = route;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        params.putAll(parse(exchange.getRequestURI().getRawQuery()));
        String type = header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
        }
    }

    /** The decoded key/values of a query string ({@code k=v&k2=v2}; null: none). */
    static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The Host header as sent (with its port when not the default). */
    public String host() {
        return header("Host");
    }

    /** Group {@code i} of the route's path pattern. */
    public String group(int i) {
        return route.group(i);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A query or form parameter, or null. */
    public String param(String name) {
        return params.get(name);
    }

    public byte[] body() {
        return body;
    }

    public String remoteAddress() {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }
}
