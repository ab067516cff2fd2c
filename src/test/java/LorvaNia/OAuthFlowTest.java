/*
 * Runs the full OAuth exchange of OAuthSettings against a local HTTP server started once for the
 * class, whose base URL is kept in host. Each test fills props, and settings() builds a fresh
 * OAuthSettings over them, so a change to props between two calls is seen by the next one. Tokens
 * are saved in a per-test temporary folder, so each test starts with nothing saved. callBox judges
 * a token by whether the server answers 200 to it.
 */
package LorvaNia;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The OAuth flows against the Box stand-in (stubs/box_server.py) on 127.0.0.1. */
public class OAuthFlowTest {
    private static BoxStandIn server;
    private static String host;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Map<String, String> props = new HashMap<String, String>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BoxStandIn();
        host = server.host;
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        props.put("oauthclientid", "stub-client-id");
        props.put("oauthclientsecret", "stub-client-secret");
        props.put("oauthsettingslocation", new File(folder.getRoot(), "OAuthSettings.txt").getPath());
        // The browser command is run on the authorization URL; curl with -sL fetches it silently
        // and follows redirects, which lets the first two tests authorize without a person.
        props.put("webbrowser", "curl -sL");
        props.put("timeout", "20");
    }

    private OAuthSettings settings() {
        // The lookup lowercases the setting name, so every key in props must be stored in lower
        // case.
        return new OAuthSettings(name -> props.get(name.toLowerCase()));
    }

    /** The status of a Box call made with the token. */
    private static int callBox(String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(host + "/2.0/users/me").openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + token);
        return conn.getResponseCode();
    }

    @Test
    public void getAndRefreshRefreshesTheSavedTokenOnceItHasExpired() throws Exception {
        props.put("initiateoauth", "GETANDREFRESH");
        String first = settings().initiate();
        IniDocument doc = settings().load();
        String firstRefresh = doc.getValue("OAuthRefreshToken");

        // The command false starts nothing, so from here on a new authorization cannot succeed and
        // the second token can only come from a refresh.
        props.put("webbrowser", "false");
        // A timestamp of 0 puts the saved token far in the past, so it counts as expired and
        // initiate has to refresh.
        doc.setValue(OAuthSettings.TOKEN_TIMESTAMP, "0");
        settings().save(doc);
        String second = settings().initiate();
        assertNotEquals(first, second);
        assertEquals(200, callBox(second));
        assertNotEquals(firstRefresh, settings().load().getValue("OAuthRefreshToken"));
    }

    @Test
    public void getAndRefreshAuthorizesAgainWhenTheSavedRefreshTokenIsRefused() throws Exception {
        props.put("initiateoauth", "GETANDREFRESH");
        IniDocument doc = settings().load();
        // The server refuses both saved tokens and timestamp 0 marks them expired, so initiate
        // tries a refresh, is refused, and has to authorize again through the browser.
        doc.setValue(OAuthSettings.ACCESS_TOKEN, "expired");
        doc.setValue(OAuthSettings.REFRESH_TOKEN, "used-up");
        doc.setValue(OAuthSettings.EXPIRES_IN, "3600");
        doc.setValue(OAuthSettings.TOKEN_TIMESTAMP, "0");
        settings().save(doc);
        assertEquals(200, callBox(settings().initiate()));
    }

    @Test
    public void theCallbackPortIsFreedWhenTheBrowserCannotStart() throws Exception {
        int port;
        // Binding port 0 picks a free port; the socket is closed at once so the callback listener
        // can take it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        props.put("initiateoauth", "GETANDREFRESH");
        props.put("webbrowser", "/no/such/browser");
        props.put("callbackurl", "http://127.0.0.1:" + port + "/");
        try {
            settings().initiate();
            fail();
        } catch (ApiException ex) {
        }
        // Binding the same port only succeeds if initiate closed its callback listener after the
        // browser failed; otherwise this throws and the test errors.
        new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1")).close();
    }

    @Test
    public void theTokenCallGoesThroughTheProxyServer() throws Exception {
        final String[] requestLine = new String[1];
        try (final ServerSocket proxy = new ServerSocket(0)) {
            // Serves one connection as the proxy: it records the first request line and answers
            // 400 with a JSON error. Any exception is swallowed, leaving requestLine[0] null for
            // the final assertion.
            Thread answer = new Thread(() -> {
                try (Socket client = proxy.accept()) {
                    requestLine[0] = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                    OutputStream out = client.getOutputStream();
                    out.write(("HTTP/1.1 400 Bad Request\r\nContent-Type: application/json\r\nContent-Length: 21\r\n"
                        + "Connection: close\r\n\r\n{\"error\":\"by_proxy\"}").getBytes("UTF-8"));
                    out.flush();
                } catch (Exception ex) {
                }
            });
            answer.start();
            // Autodetection is off so the configured proxy host and port are used.
            props.put("proxyautodetect", "false");
            props.put("proxyserver", "127.0.0.1");
            props.put("proxyport", String.valueOf(proxy.getLocalPort()));
            try {
                settings().refreshAccessToken("stub-refresh-ada");
                fail();
            } catch (ApiException ex) {
                assertEquals("by_proxy", ex.getMessage());
            }
            // Joining ensures the proxy thread has stored the request line before it is read
            // below.
            answer.join();
        }
        // A request sent through a proxy names the absolute URL in its request line, so this shows
        // the token POST reached the proxy, not the server directly.
        assertEquals("POST " + host + "/oauth2/token HTTP/1.1", requestLine[0]);
    }
}
