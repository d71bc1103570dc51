// Stand-in for the app's backend servers: the catalogue of clips, playlists and home pages it serves, and its XML reading.
package replacement;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * data/catalogue.xml: {@code <clip>} and {@code <playlist>} elements (by id; a playlist's {@code items} lists clip
 * ids), and {@code <page id>} elements holding {@code <category>}s of {@code <container>}s whose {@code items} list
 * clip and playlist ids. Attributes are named as in the app's XML, except {@link #SERVER_ONLY} ones.
 */
public final class Catalogue {
    /** Attributes of the data files that only the server reads; the app's XML never carries them. */
    public static final Set<String> SERVER_ONLY = Set.of("items", "lang", "thumb", "description", "ccode", "price");

    /** One element of an XML data file or request body: tag, attributes (in the parser's order), child elements, text. */
    public static final class Node {
        public final String tag;
        public final Map<String, String> attrs = new LinkedHashMap<>();
        public final List<Node> children = new ArrayList<>();
        public final String text;

        /** The root element of an XML document, by the JDK's own parser (also under Robolectric, whose android-all names another). */
        public static Node read(InputStream in) throws Exception {
            return new Node(DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(in).getDocumentElement());
        }

        private Node(Element e) {
            tag = e.getTagName();
            text = e.getTextContent();
            NamedNodeMap a = e.getAttributes();
            for (int i = 0; i < a.getLength(); i++) {
                attrs.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
            }
            NodeList kids = e.getChildNodes();
            for (int i = 0; i < kids.getLength(); i++) {
                if (kids.item(i) instanceof Element) {
                    children.add(new Node((Element) kids.item(i)));
                }
            }
        }

        public String get(String name) {
            return attrs.get(name);
        }

        public String id() {
            return attrs.get("id");
        }

        /** {@code <tag attrs>children</tag>} with the node's own attributes (server-only ones left out). */
        public String element(String children) {
            StringBuilder sb = new StringBuilder("<").append(tag);
            for (Map.Entry<String, String> a : attrs.entrySet()) {
                if (!SERVER_ONLY.contains(a.getKey())) {
                    sb.append(' ').append(a.getKey()).append("=\"").append(Reply.esc(a.getValue())).append('"');
                }
            }
            return sb.append('>').append(children).append("</").append(tag).append('>').toString();
        }
    }

    private final Map<String, Node> items = new LinkedHashMap<>();
    private final Map<String, Node> pages = new LinkedHashMap<>();

    Catalogue(Node root) {
        for (Node n : root.children) {
            (n.tag.equals("page") ? pages : items).put(n.id(), n);
        }
    }

    /** A clip or playlist, or null. */
    public Node item(String id) {
        return items.get(id);
    }

    /** Every clip and playlist, in file order. */
    public Collection<Node> items() {
        return items.values();
    }

    /** A home page (its children are the categories), or null. */
    public Node page(String id) {
        return pages.get(id);
    }

    /** Every home page, in file order. */
    public Collection<Node> pages() {
        return pages.values();
    }

    /** The clips or playlists that a container or playlist lists in its {@code items}. */
    public List<Node> members(Node list) {
        List<Node> members = new ArrayList<>();
        String ids = list.get("items");
        for (String id : ids == null ? new String[0] : ids.trim().split("\\s+")) {
            Node n = items.get(id);
            if (n == null) {
                throw new IllegalStateException("catalogue: " + list.id() + " lists unknown item " + id);
            }
            members.add(n);
        }
        return members;
    }

    /** A clip or playlist as the app reads it: {@code <item type="clip|playlist" .../>}, title URL-encoded. */
    public String itemXml(Node item) {
        StringBuilder sb = new StringBuilder("<item type=\"").append(item.tag).append('"');
        for (Map.Entry<String, String> a : item.attrs.entrySet()) {
            if (!SERVER_ONLY.contains(a.getKey())) {
                String v = a.getKey().equals("title")
                        ? URLEncoder.encode(a.getValue(), StandardCharsets.UTF_8).replace("+", "%20") : a.getValue();
                sb.append(' ').append(a.getKey()).append("=\"").append(Reply.esc(v)).append('"');
            }
        }
        return sb.append("/>").toString();
    }

    /** A container with its clips and playlists. */
    public String containerXml(Node container) {
        StringBuilder sb = new StringBuilder();
        for (Node n : members(container)) {
            sb.append(itemXml(n));
        }
        return container.element(sb.toString());
    }

    /** A category with its containers, as the home page carries it; an episodic one with its filters. */
    public String categoryXml(Node category) {
        StringBuilder sb = new StringBuilder();
        for (Node c : category.children) {
            sb.append(containerXml(c));
        }
        if ("true".equals(category.get("isepisodic"))) {
            sb.append(filtersXml(categoryItems(category)));
        }
        return category.element(sb.toString());
    }

    /** What a category pages through: its containers' items, then every other item of its categoryid. */
    public List<Node> categoryItems(Node category) {
        Set<Node> list = new LinkedHashSet<>();
        for (Node c : category.children) {
            list.addAll(members(c));
        }
        for (Node n : items.values()) {
            if (category.id().equals(n.get("categoryid"))) {
                list.add(n);
            }
        }
        return new ArrayList<>(list);
    }

    /**
     * The language and genre choices of a list, each "All" first: a language's genre attribute lists the
     * genres it has, a genre's lang attribute its languages (ids separated by spaces, "all" in each).
     */
    public String filtersXml(List<Node> list) {
        Map<String, Set<String>> genresOf = new TreeMap<>();
        Map<String, Set<String>> langsOf = new TreeMap<>();
        for (Node n : list) {
            String genre = n.get("genre");
            String lang = n.get("lang");
            if (genre != null && lang != null) {
                genresOf.computeIfAbsent(lang, k -> new TreeSet<>(Set.of("all"))).add(genre);
                langsOf.computeIfAbsent(genre, k -> new TreeSet<>(Set.of("all"))).add(lang);
            }
        }
        return "<filters><languages>" + filterItems("language", "genre", genresOf) + "</languages><genres>"
                + filterItems("genre", "lang", langsOf) + "</genres></filters>";
    }

    private static String filterItems(String tag, String other, Map<String, Set<String>> choices) {
        Set<String> all = new TreeSet<>(Set.of("all"));
        for (Set<String> s : choices.values()) {
            all.addAll(s);
        }
        StringBuilder sb = new StringBuilder(filterItem(tag, "all", other, all));
        for (Map.Entry<String, Set<String>> e : choices.entrySet()) {
            sb.append(filterItem(tag, e.getKey(), other, e.getValue()));
        }
        return sb.toString();
    }

    private static String filterItem(String tag, String id, String other, Set<String> ids) {
        String caption = Character.toUpperCase(id.charAt(0)) + id.substring(1);
        return "<" + tag + " id=\"" + Reply.esc(id) + "\" caption=\"" + Reply.esc(caption) + "\" " + other + "=\""
                + Reply.esc(String.join(" ", ids)) + "\"/>";
    }
}
