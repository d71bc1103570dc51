// Stand-in for the app's backend servers: its data files.
package replacement;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The files under stubs/server/data (relative to the project directory, where Maven and a run alone start;
 * -Dreplacement.data=DIR points elsewhere). Read per request, so a test may change them; the catalogue once.
 */
public final class Data {
    private final Path dir = Paths.get(System.getProperty("replacement.data", "stubs/server/data"));
    private Catalogue catalogue;

    public Path file(String name) {
        return dir.resolve(name);
    }

    /** The key/values of {@code name} (a properties file, UTF-8) in key order, or null if there is no such file. */
    public Map<String, String> properties(String name) throws IOException {
        Path file = file(name);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
        }
        Map<String, String> map = new TreeMap<>();
        for (String key : p.stringPropertyNames()) {
            map.put(key, p.getProperty(key));
        }
        return map;
    }

    /** The root element of the XML file {@code name}. */
    public Catalogue.Node xml(String name) throws Exception {
        try (InputStream in = Files.newInputStream(file(name))) {
            return Catalogue.Node.read(in);
        }
    }

    public synchronized Catalogue catalogue() throws Exception {
        if (catalogue == null) {
            catalogue = new Catalogue(xml("catalogue.xml"));
        }
        return catalogue;
    }
}
