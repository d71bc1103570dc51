package replacement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The start-up requests, over the app's own host names, the hosts file and the server's certificate, in
 * Robolectric's sandbox as the app's requests will be (its own Application: this needs none of the app).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReplacementServerTest {

    @Test
    public void startUpRequests() throws Exception {
        try (ReplacementServer server = ReplacementServer.start()) {
            String configUrl = "https://service.example/api/apps/vplus_android?iid=i1&acct=os:android:iid:i1";
            Element config = get(configUrl, 200);
            assertEquals("success", config.getAttribute("status"));
            assertTrue(Math.abs(Long.parseLong(config.getAttribute("timestamp")) - System.currentTimeMillis()) < 60000);
            assertEquals("1", avp(config, "new.user"));
            assertEquals("0", avp(get(configUrl, 200), "new.user"));
            get("https://service.example/api/apps/nosuchapp?iid=i1&acct=iid:i1", 404);

            Element boot = get("http://appliance.example/vplus_android.xml?screen=normal", 200);
            assertEquals("success", boot.getAttribute("status"));
            assertEquals("http://appliance.example/", avp(boot, "sap"));

            long time = Long.parseLong(text("https://backend.example/api/exttime?appid=vplus_android&ver=1.1"));
            assertTrue(Math.abs(time - System.currentTimeMillis()) < 60000);

            Element page = get(avp(config, "homepage.xml"), 200);
            NodeList categories = ((Element) page.getElementsByTagName("body").item(0)).getElementsByTagName("category");
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < categories.getLength(); i++) {
                titles.add(((Element) categories.item(i)).getAttribute("title"));
            }
            assertEquals(List.of("Home", "Movies", "TV", "Music", "Collections"), titles);
            Element spotlight = (Element) ((Element) categories.item(0)).getElementsByTagName("container").item(0);
            assertEquals("true", spotlight.getAttribute("spotlight"));
            assertTrue(spotlight.getElementsByTagName("item").getLength() > 0);

            server.fail("/api/apps/", 500);
            get(configUrl, 500);
        }
    }

    private static String avp(Element root, String key) {
        NodeList avps = root.getElementsByTagName("avp");
        for (int i = 0; i < avps.getLength(); i++) {
            if (key.equals(((Element) avps.item(i)).getAttribute("a"))) {
                return avps.item(i).getTextContent();
            }
        }
        return null;
    }

    private static Element get(String url, int status) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, status, c.getResponseCode());
        if (status != 200) {
            return null;
        }
        try (InputStream in = c.getInputStream()) {
            return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
    }

    private static String text(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
