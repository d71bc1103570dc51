/*
 * Parses a fixed config reply into a Config with Simple XML's Persister and builds a Configuration
 * from it with buildConfigurationFromXmlModel. The test then checks seven values, strings, ints
 * and a boolean, against the reply. The @After hook resets the app's singletons after each test,
 * so nothing set here stays for later tests.
 */
package com.obbeno.primeapp.ormmodels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obbeno.primeapp.xmlmodels.Config;

import com.obbeno.primeapp.AppReset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

/** A config reply as the server sends it, read by Simple XML and applied to the Configuration. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationReplyTest {

    @After
    public void tearDown() throws Exception {
        AppReset.singletons();
    }

    /**
     * Each avp element carries its key in attribute a and its value as text, so every value
     * arrives as a string and the build step must convert it, for example "15000" to the int 15000
     * and "false" to a boolean.
     */
    private static final String REPLY = "<config status=\"success\" timestamp=\"1700000000000\">"
            + "<avp a=\"uid\">u-42</avp>"
            + "<avp a=\"homepage.xml\">https://backend.example/api/homepage.xml</avp>"
            + "<avp a=\"http.timeout\">15000</avp>"
            + "<avp a=\"receive.notification\">0</avp>"
            + "<avp a=\"video.download.quality\">2</avp>"
            + "<avp a=\"search.enable\">false</avp>"
            + "<avp a=\"carousal.scroll.interval\">5000</avp>"
            + "</config>";

    @Test
    public void replyIsBuiltIntoConfiguration() throws Exception {
        Config reply = new Persister().read(Config.class, REPLY);
        Configuration configuration = Configuration.buildConfigurationFromXmlModel(reply);

        assertEquals("u-42", configuration.getUid());
        assertEquals("https://backend.example/api/homepage.xml", configuration.getHomepageXml());
        assertEquals(15000, configuration.getHttpTimeout());
        // receive.notification is sent as "0" and read back as the number 0.
        assertEquals(0, configuration.getReceiveNotification());
        assertEquals(2, configuration.getVideoDownloadQuality());
        // keys after the four numbers are applied too
        assertFalse(configuration.isSearchEnabled());
        assertEquals(5000, configuration.getCarousalInterval());
    }
}
