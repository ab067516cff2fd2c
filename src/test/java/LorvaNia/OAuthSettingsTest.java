/*
 * Unit tests of OAuthSettings and OAuthUtils that stay off the network: setUp points
 * HttpRequest.HOST_PROPERTY at a closed loopback port and tearDown restores the value captured
 * when the test instance was built. They cover how the settings file escapes values, when a saved
 * token expires, and the checks made before a request.
 */
package LorvaNia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OAuthSettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Map<String, String> props = new HashMap<String, String>();
    private File file;
    /**
     * Read when JUnit builds the instance for a test, which happens before setUp overwrites the
     * property.
     */
    private final String previousHost = System.getProperty(HttpRequest.HOST_PROPERTY);

    @Before
    public void setUp() throws Exception {
        // nothing here may reach Box: its hosts go to a closed port
        System.setProperty(HttpRequest.HOST_PROPERTY, "http://127.0.0.1:1");
        // The sub folder does not exist, so saving has to create it.
        file = new File(folder.getRoot(), "sub/OAuthSettings.txt");
        props.put("oauthsettingslocation", file.getPath());
        props.put("oauthclientid", "id");
        props.put("oauthclientsecret", "secret");
    }

    @After
    public void tearDown() {
        if (previousHost == null) {
            System.clearProperty(HttpRequest.HOST_PROPERTY);
        } else {
            System.setProperty(HttpRequest.HOST_PROPERTY, previousHost);
        }
    }

    private OAuthSettings settings() {
        return new OAuthSettings(name -> props.get(name.toLowerCase()));
    }

    @Test
    public void theSettingsFileEscapesItsValues() throws Exception {
        OAuthSettings settings = settings();
        IniDocument doc = settings.load();
        doc.setValue(OAuthSettings.REFRESH_TOKEN, "r=1;\\x");
        settings.save(doc);

        // Equals signs, semicolons and backslashes are each escaped with a backslash and the line
        // ends in CRLF plus a blank line; the lowercase lookup below shows names match regardless
        // of case.
        assertEquals("OAuthRefreshToken = r\\=1\\;\\\\x\r\n\r\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("r=1;\\x", settings.load().getValue("oauthrefreshtoken"));
    }

    @Test
    public void aSavedTokenExpiresAMinuteBeforeItsLifetimeEnds() throws Exception {
        IniDocument doc = new IniDocument(null);
        doc.setValue(OAuthSettings.TOKEN_TIMESTAMP, "1000000");
        doc.setValue(OAuthSettings.EXPIRES_IN, "3600");
        // Expiry is the millisecond timestamp plus expires_in seconds, less 60 seconds: 1000000 +
        // 3600000 - 60000 = 1000000 + 3540000, so 3539 seconds is valid and 3540 is expired.
        assertFalse(OAuthSettings.isExpired(doc, 1000000 + 3539 * 1000L));
        assertTrue(OAuthSettings.isExpired(doc, 1000000 + 3540 * 1000L));
        // An expires_in of -1 never expires, even at the largest time.
        doc.setValue(OAuthSettings.EXPIRES_IN, "-1");
        assertFalse(OAuthSettings.isExpired(doc, Long.MAX_VALUE));
    }

    @Test
    public void refreshNeedsARefreshToken() throws Exception {
        props.put("initiateoauth", "REFRESH");
        try {
            settings().initiate();
            fail();
        } catch (OAuthSettingsException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("OAuthRefreshToken"));
        }
    }

    @Test
    public void aCallbackUrlNeedsItsScheme() throws Exception {
        try {
            settings().getAccessToken("APP", "localhost:33333/cb", "", "");
            fail();
        } catch (ApiException ex) {
            assertEquals("Invalid CallbackURL 'localhost:33333/cb'. Protocol scheme must be specified.", ex.getMessage());
        }
    }

    @Test
    public void urlEncodeWritesEveryByteAsTwoHexDigits() throws Exception {
        // NUL, space and the two UTF-8 bytes of é each become % with two upper-case hex digits; a
        // space is not written as +, and ~ stays as it is.
        assertEquals("a%00%20%C3%A9~", OAuthUtils.urlEncode("a\0 \u00e9~"));
    }
}
