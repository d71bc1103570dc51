// Stand-in for the app's backend servers: answers the app's own URLs on this machine from stubs/server/data.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The replacement backend: 127.0.0.1 ports 80, 443 (TLS), 8080 and 9090, one routing table for all of them
 * (the app's paths don't collide across its hosts). Each area of endpoints is a class that adds its routes
 * with {@link #route} in {@link #routes()}; replies are computed by the handlers from the request and from
 * {@link #data()}.
 *
 * <p>Tests: {@code try (ReplacementServer s = ReplacementServer.start()) ...}; {@link #fail} makes chosen
 * paths fail. Alone, from the project directory, as root:
 * {@code java -cp target/test-classes replacement.ReplacementServer}.
 *
 * <p>TLS: keytool makes a key and a self-signed certificate whose SAN names every host in the hosts file
 * ({@code -Djdk.net.hosts.file}, else stubs/hosts), in the PKCS12 file {@link #STORE}, when that is missing or
 * older than the hosts file. Maven makes it before the test JVM starts (pom.xml, {@code --make-cert}),
 * because the test JVM trusts that same file (-Djavax.net.ssl.trustStore) and reads it only once.
 */
public final class ReplacementServer implements AutoCloseable {
    public static final String STORE = System.getProperty("javax.net.ssl.trustStore", "target/tls/replacement.p12");
    public static final String HOSTS = System.getProperty("jdk.net.hosts.file", "stubs/hosts");
    public static final String PASSWORD = "changeit";

    /** A handler computes the reply to one request; an exception becomes a 500. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    private final List<HttpServer> servers = new ArrayList<>();
    private final List<AutoCloseable> ownListeners = new ArrayList<>();
    private final List<Route> table = new ArrayList<>();
    private final Map<String, Integer> failures = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Data data = new Data();
    /** The areas that keep state, by class (see {@link #area}). */
    private final Map<Class<?>, Object> areas = new HashMap<>();

    /** One line per area: each adds its endpoints to the routing table. */
    private void routes() {
        StartupArea.register(this);
        ContentArea.register(this);
        AccountArea.register(this);
        BillingArea.register(this);
        PagesArea.register(this);
        MediaArea.register(this);
        AnalyticsArea.register(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && args[0].equals("--make-cert")) { // run by Maven before the tests
            makeCert(Paths.get(args[1]), Paths.get(args.length > 2 ? args[2] : HOSTS));
            return;
        }
        start();
        System.out.println("Replacement server on 127.0.0.1:80, :443 (TLS), :8080, :9090. Ctrl-C stops it.");
        Thread.currentThread().join();
    }

    public static ReplacementServer start() throws Exception {
        ReplacementServer s = new ReplacementServer();
        try {
            s.routes();
            s.serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            s.serve(https);
            s.serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0));
            s.serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 9090), 0));
            return s;
        } catch (Exception e) {
            s.close();
            throw e;
        }
    }

    /**
     * Adds an endpoint: {@code method} ("GET", "POST", or "*" for any) and a regular expression that the whole
     * request path must match; its groups are {@link Request#group}. The first route added that matches wins.
     */
    public ReplacementServer route(String method, String pathRegex, Handler handler) {
        table.add(new Route(method, Pattern.compile(pathRegex), handler));
        return this;
    }

    public Data data() {
        return data;
    }

    /** Keeps an area's state for {@link #area}: called by the area's register, before the server serves. */
    <T> T keep(T area) {
        areas.put(area.getClass(), area);
        return area;
    }

    /** The state of one area of this server (for other areas and tests), or null. */
    public <T> T area(Class<T> type) {
        return type.cast(areas.get(type));
    }

    /** From now on every request whose path starts with {@code pathPrefix} gets {@code status} (e.g. 500). */
    public ReplacementServer fail(String pathPrefix, int status) {
        failures.put(pathPrefix, status);
        return this;
    }

    public void clearFailures() {
        failures.clear();
    }

    /** "METHOD path" of each request served so far, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void serve(HttpServer server) {
        servers.add(server);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Closed with the server: a listener an area runs itself (see {@link #failure}). */
    public void closeWith(AutoCloseable listener) {
        ownListeners.add(listener);
    }

    /**
     * For a request that an area's own listener serves: logs it in {@link #requests()} and returns the reply
     * that {@link #fail} set for its path, or null.
     */
    public Reply failure(String method, String path) {
        requests.add(method + " " + path);
        Reply reply = null;
        synchronized (failures) {
            for (Map.Entry<String, Integer> f : failures.entrySet()) {
                if (path.startsWith(f.getKey())) {
                    reply = Reply.status(f.getValue(), "failure set by the test for " + f.getKey());
                }
            }
        }
        return reply;
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Reply reply = failure(method, path);
        try {
            for (int i = 0; reply == null && i < table.size(); i++) {
                Route r = table.get(i);
                Matcher m = r.path.matcher(path);
                if ((r.method.equals("*") || r.method.equals(method)) && m.matches()) {
                    reply = r.handler.handle(new Request(ex, m));
                }
            }
            if (reply == null) {
                reply = Reply.status(404, "no handler for " + method + " " + path);
            }
        } catch (Exception e) {
            reply = Reply.status(500, e.toString());
        }
        reply.send(ex);
    }

    @Override
    public void close() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        for (AutoCloseable listener : ownListeners) {
            try {
                listener.close();
            } catch (Exception e) {
                // closing anyway
            }
        }
    }

    /** Server side of TLS, from {@link #STORE} (made first if missing). Always SunJSSE, not Conscrypt. */
    static SSLContext tls() throws Exception {
        Path store = Paths.get(STORE);
        makeCert(store, Paths.get(HOSTS));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        // SunJSSE builds its table of TLS groups once per JVM (on the first SSLEngine), asking the first
        // provider for EC parameters. Robolectric puts Conscrypt first, which rejects SunJSSE's binary
        // curves: SunJSSE is then broken for good (the client sees "Connection reset"). So the table is
        // built here, with Conscrypt out of the way.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) {
            Security.removeProvider("Conscrypt");
        }
        try {
            tls.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }
        return tls;
    }

    /** Key and self-signed certificate for every name in {@code hosts}, made by keytool unless up to date. */
    static void makeCert(Path store, Path hosts) throws Exception {
        if (Files.exists(store) && Files.getLastModifiedTime(store).compareTo(Files.getLastModifiedTime(hosts)) > 0) {
            return;
        }
        TreeSet<String> names = new TreeSet<>();
        for (String line : Files.readAllLines(hosts)) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < words.length; i++) {
                names.add("dns:" + words[i]);
            }
        }
        Files.createDirectories(store.toAbsolutePath().getParent());
        Path tmp = Paths.get(store + ".tmp" + ProcessHandle.current().pid());
        Files.deleteIfExists(tmp);
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", tmp.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", "replacement", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=backend.example", "-ext", "SAN=" + String.join(",", names))
                .redirectErrorStream(true).start(); // not inheritIO: the test JVM's stdout is surefire's channel
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
        // another JVM may be making it too
        Files.move(tmp, store, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
