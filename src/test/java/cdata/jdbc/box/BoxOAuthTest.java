/*
 * Tests the driver's OAuth handling against the local Box service: the InitiateOAuth modes
 * GETANDREFRESH, REFRESH and OFF at connect time, and the three OAuth procedures. connect builds a
 * URL with the client id and secret, curl as the browser, and a settings file in the per-test
 * temporary folder, with each test's own settings appended last. Tokens obtained on one connect
 * are saved to that file and read back by the next connect in the same test. readme and call run a
 * query through BoxJDBCClassFactory and leave the result set on its first row.
 */
package cdata.jdbc.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * InitiateOAuth on connect and the OAuth procedures through the driver, against the Box stand-in
 * that .ci/run starts on 127.0.0.1:8765 (or at the box.host system property). The browser is
 * `curl -sL`, which follows the authorize page's redirect to the callback.
 */
public class BoxOAuthTest {

    /**
     * Static, because the static helpers readme and call use it.
     */
    private static final BoxJDBCClassFactory factory = new BoxJDBCClassFactory();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void pointAtStandIn() {
        LorvaNia.BoxStandIn.useShared();
    }

    private Connection connect(String settings) throws Exception {
        // Test settings come last, so a test can give a second value for a setting that already
        // appears, such as WebBrowser.
        return DriverManager.getConnection("jdbc:box:OAuthClientId=stub-client-id;OAuthClientSecret=stub-client-secret;WebBrowser=curl -sL;"
                + "Timeout=20;OAuthSettingsLocation=" + new File(folder.getRoot(), "OAuthSettings.txt") + ";" + settings);
    }

    private String settingsFile() throws Exception {
        // Throws when no connect has written the settings file yet.
        return new String(Files.readAllBytes(new File(folder.getRoot(), "OAuthSettings.txt").toPath()), StandardCharsets.UTF_8);
    }

    /** The name of file 201, read with the connection's token. */
    private static String readme(Connection conn) throws Exception {
        PreparedStatement select = factory.createPreparedStatement("SELECT Name FROM Files WHERE Id = ?", (BoxConnection) conn);
        select.setString(1, "201");
        // An invalid token surfaces here as a SQLException from the query, not from connect.
        ResultSet rs = select.executeQuery();
        assertTrue(rs.next());
        return rs.getString(1);
    }

    private static ResultSet call(Connection conn, String sql, String value) throws Exception {
        CallableStatement call = factory.createCallableStatement(sql, (BoxConnection) conn);
        call.setString(1, value);
        ResultSet rs = call.executeQuery();
        // The set is returned already on its first row, so callers read columns directly.
        assertTrue(rs.next());
        return rs;
    }

    @Test
    public void getAndRefreshAuthorizesInTheBrowserOnConnectThenReusesTheSavedToken() throws Exception {
        // A file that already has a comment line and another entry, with CRLF line endings; saving
        // the token must keep both at its start.
        Files.write(new File(folder.getRoot(), "OAuthSettings.txt").toPath(), "# my note\r\nOther = kept\r\n".getBytes(StandardCharsets.UTF_8));
        // With no token yet, connect authorizes through the browser and writes the tokens to the
        // file.
        assertEquals("readme.txt", readme(connect("InitiateOAuth=GETANDREFRESH")));
        String saved = settingsFile();
        assertTrue(saved, saved.startsWith("# my note\r\nOther = kept\r\n") && saved.contains("OAuthAccessToken"));

        // The browser is switched off, so this connect can succeed only with the saved token; an
        // unchanged file shows no new token was written.
        assertEquals("readme.txt", readme(connect("InitiateOAuth=GETANDREFRESH;WebBrowser=false")));
        assertEquals(saved, settingsFile());
    }

    @Test
    public void refreshOnConnectRefreshesTheSavedTokenAndOffTakesTheTokenAsGiven() throws Exception {
        // Obtains and saves tokens for the REFRESH connect below to use.
        connect("InitiateOAuth=GETANDREFRESH");
        String before = settingsFile();
        // REFRESH uses the saved refresh token without the browser, and saves new tokens, so the
        // file changes.
        assertEquals("readme.txt", readme(connect("InitiateOAuth=REFRESH;WebBrowser=false")));
        assertNotEquals(before, settingsFile());
        try {
            // A refresh token the server rejects makes connect itself fail, carrying the server's
            // error text.
            connect("InitiateOAuth=REFRESH;OAuthRefreshToken=used-up");
            fail();
        } catch (SQLException e) {
            assertEquals("invalid_grant: Invalid refresh token", e.getMessage());
        }

        try {
            // With OFF the token is taken as given, so connect succeeds and the failure appears
            // only at the first query.
            readme(connect("InitiateOAuth=OFF;OAuthAccessToken=not-issued"));
            fail();
        } catch (SQLException e) {
            assertEquals("Unauthorized", e.getMessage());
        }
    }

    @Test
    public void theOAuthProceduresTurnTheCodeIntoTokensAndRefreshThem() throws Exception {
        Connection conn = connect("");
        String url = call(conn, "EXEC GetOAuthAuthorizationURL @Scope = ?", "root_readwrite").getString("URL");
        // The URL must carry the code response type, the client id and the URL-encoded default
        // redirect.
        assertTrue(url, url.contains("/api/oauth2/authorize?response_type=code&client_id=stub-client-id&redirect_uri=http%3A%2F%2Flocalhost%3A33333"));
        HttpURLConnection authorize = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are turned off so the Location header, which holds the code, can be read
        // instead of followed to a callback nothing listens on.
        authorize.setInstanceFollowRedirects(false);
        String location = authorize.getHeaderField("Location");

        // indexOf finds "code=", and adding its length 5 takes everything after it as the
        // verifier: "...?code=abc" gives "abc", so the code must be the last parameter.
        ResultSet tokens = call(conn, "EXEC GetOAuthAccessToken @AuthMode = 'WEB', @Verifier = ?", location.substring(location.indexOf("code=") + 5));
        assertEquals("3600", tokens.getString("ExpiresIn"));
        String refresh = tokens.getString("OAuthRefreshToken");
        // JDBC call escape syntax is accepted as well as EXEC.
        ResultSet refreshed = call(conn, "{call RefreshOAuthAccessToken(?)}", refresh);
        assertNotEquals(tokens.getString("OAuthAccessToken"), refreshed.getString("OAuthAccessToken"));
        try {
            // The refresh token was used once above; using it a second time is refused.
            call(conn, "{call RefreshOAuthAccessToken(?)}", refresh);
            fail();
        } catch (SQLException e) {
            assertEquals("invalid_grant: Invalid refresh token", e.getMessage());
        }
    }

    @Test
    public void getOAuthAccessTokenInAppModeAuthorizesInTheBrowserWithAFreePortPutIn() throws Exception {
        // In APP mode the driver opens the browser itself; the callback URL given here names no
        // port.
        String token = call(connect(""), "EXEC GetOAuthAccessToken @CallbackUrl = 'http://127.0.0.1/callback', @AuthMode = ?", "APP").getString("OAuthAccessToken");
        // The token returned must work on a fresh connection that has no other credentials.
        assertEquals("readme.txt", readme(connect("OAuthAccessToken=" + token)));
    }
}
