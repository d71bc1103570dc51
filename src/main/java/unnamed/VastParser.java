package unnamed;

import com.obbeno.primeapp.xmlmodels.VASTData;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads VAST ad replies: the inline ad's media files by bitrate and its tracking URLs by event.
 */
public class VastParser {

    /**
     * Fills {@code out}: "MediaFiles" maps each MediaFile's bitrate to its URL; each tracking
     * event (Tracking@event, "impression" for Impression, "error" for Error) holds its URLs.
     * @return false when the reply is not VAST or holds no inline ad
     */
    public boolean parseInlineVast(String vastXml, VASTData out) {
        Element root = parse(vastXml);
        if (root == null || !"VAST".equals(root.getTagName())
                || root.getElementsByTagName("InLine").getLength() == 0) {
            return false;
        }
        Element inline = (Element) root.getElementsByTagName("InLine").item(0);
        NodeList media = inline.getElementsByTagName("MediaFile");
        for (int i = 0; i < media.getLength(); i++) {
            Element e = (Element) media.item(i);
            String bitrate = e.getAttribute("bitrate").trim();
            out.getMapFromKey("MediaFiles").put(bitrate.isEmpty() ? "0" : bitrate, text(e));
        }
        addAll(inline.getElementsByTagName("Impression"), "impression", out);
        addAll(inline.getElementsByTagName("Error"), "error", out);
        NodeList tracking = inline.getElementsByTagName("Tracking");
        for (int i = 0; i < tracking.getLength(); i++) {
            Element e = (Element) tracking.item(i);
            out.getSetFromKey(e.getAttribute("event")).add(text(e));
        }
        return true;
    }

    /** Every URL an ad reply names, in document order; empty when it is not XML. */
    public String[] parseAdResponse(String xml) {
        List<String> urls = new ArrayList<String>();
        Element root = parse(xml);
        if (root != null) {
            NodeList all = root.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                String t = text((Element) all.item(i));
                if (t.startsWith("http://") || t.startsWith("https://")) {
                    urls.add(t);
                }
            }
        }
        return urls.toArray(new String[urls.size()]);
    }

    private static void addAll(NodeList nodes, String event, VASTData out) {
        for (int i = 0; i < nodes.getLength(); i++) {
            String url = text((Element) nodes.item(i));
            if (url.length() > 0) {
                out.getSetFromKey(event).add(url);
            }
        }
    }

    /** The element's own text and CDATA, trimmed. */
    private static String text(Element e) {
        StringBuilder sb = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString().trim();
    }

    private static Element parse(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            DebugLog.logWarningWithError("vast parse failed: " + e, e);
            return null;
        }
    }
}
