/*
 * Checks that BoxConnection, run as a privileged action under a Subject logged in from a keytab,
 * gets a GSS token for the service named by KerberosSPN, and that without credentials it fails.
 * The class setup points the JVM's Kerberos configuration at the KDC folder before any login
 * happens. login builds its JAAS configuration in code, and setting reads the connection's
 * internal property store by reflection. The first test stores the token, checks the log, then
 * logs in as the service principal and accepts the token to prove which client it names. The
 * second test checks that the error is logged and no token is kept.
 */
package cdata.jdbc.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import LorvaNia.ConnectionContext;
import LorvaNia.ConnectionImpl;

/**
 * BoxConnection.run() against the local KDC that stubs/krb5-kdc.sh sets up (realm BOX.TEST; its
 * folder is BOX_KDC_DIR, by default /tmp/box-kdc).
 */
public class BoxConnectionKerberosTest {

    /**
     * Read once from the environment; both keytabs and krb5.conf are found relative to this
     * folder.
     */
    private static final String KDC_DIR = System.getenv().getOrDefault("BOX_KDC_DIR", "/tmp/box-kdc");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void useTheLocalKdc() {
        // Stops the whole class with a message naming the setup script, instead of letting every
        // login fail later with an unclear Kerberos error.
        assertTrue("no KDC set up in " + KDC_DIR + " (run stubs/krb5-kdc.sh)", new File(KDC_DIR, "krb5.conf").exists());
        // Set before any LoginContext or GSSManager call in this class, so every Kerberos step
        // here uses the local KDC's realm settings.
        System.setProperty("java.security.krb5.conf", KDC_DIR + "/krb5.conf");
    }

    /** Logs in with the principal's key from the keytab. */
    private static Subject login(final String principal, final String keytab, final boolean initiator) throws Exception {
        // Returns the same single REQUIRED Krb5LoginModule entry whatever application name is
        // asked for, so the name "box" below needs no configuration file.
        Configuration config = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                Map<String, String> options = new HashMap<String, String>();
                options.put("useKeyTab", "true");
                options.put("keyTab", KDC_DIR + "/" + keytab);
                options.put("principal", principal);
                // storeKey keeps the principal's key in the Subject, which the service side needs
                // in order to decrypt the client's token; doNotPrompt makes a missing or wrong
                // keytab fail instead of asking for a password.
                options.put("storeKey", "true");
                options.put("doNotPrompt", "true");
                // True for the client, which needs a ticket-granting ticket; false for the
                // service, which only accepts tokens.
                options.put("isInitiator", String.valueOf(initiator));
                return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
        // With a null Subject and callback handler, LoginContext makes a fresh Subject and has no
        // way to prompt.
        LoginContext lc = new LoginContext("box", null, null, config);
        lc.login();
        return lc.getSubject();
    }

    private static String setting(Connection conn, String name) throws Exception {
        // Works only when conn is a ConnectionContext; on any other class, get throws
        // IllegalArgumentException.
        Field impl = ConnectionContext.class.getDeclaredField("impl");
        impl.setAccessible(true);
        return ((ConnectionImpl) impl.get(conn)).getProperty(name);
    }

    private static String log(File logfile) throws Exception {
        // Reads the whole log as UTF-8; a log that was never written makes readAllBytes throw.
        return new String(Files.readAllBytes(logfile.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void runGetsAFirstTokenForTheServiceAndStoresIt() throws Exception {
        File logfile = new File(tmp.getRoot(), "box.log");
        // Verbosity=3 is needed because the success message is written at level 3.
        BoxConnection conn = (BoxConnection) DriverManager.getConnection("jdbc:box:KerberosSPN=127.0.0.1;Verbosity=3;Logfile=" + logfile);

        // doAs runs the connection as a PrivilegedExceptionAction inside the client's Subject, so
        // its GSS calls find the client's ticket; run must return Boolean.TRUE.
        assertEquals(Boolean.TRUE, Subject.doAs(login("client@BOX.TEST", "client.keytab", true), conn));

        // The connection stores the token base64-encoded; decoding gives the raw GSS token bytes.
        final byte[] token = Base64.getDecoder().decode(setting(conn, "kerberostoken"));
        // Each log line carries a tab, the level, a tab, then the message.
        assertTrue(log(logfile).contains("\t3\tSuccessfully obtained Kerberos Token. KerberosSPN=127.0.0.1"));
        // The service accepts the token as the client's.
        String client = Subject.doAs(login("HTTP/127.0.0.1@BOX.TEST", "http.keytab", false), new PrivilegedExceptionAction<String>() {
            @Override
            public String run() throws Exception {
                // A null credential makes an acceptor context that takes its key from the service
                // Subject logged in around this action.
                GSSContext service = GSSManager.getInstance().createContext((GSSCredential) null);
                // A token that was not made for this service, or not accepted, would make
                // acceptSecContext throw GSSException.
                assertNotNull(service.acceptSecContext(token, 0, token.length));
                return service.getSrcName().toString();
            }
        });
        // The token's source name must be the client principal that ran the connection.
        assertEquals("client@BOX.TEST", client);
        conn.close();
    }

    @Test
    public void withoutCredentialsRunLogsTheErrorAtLevelZeroAndThrowsIt() throws Exception {
        File logfile = new File(tmp.getRoot(), "box.log");
        // No Verbosity is given, yet the error is still written, because it is logged at level 0.
        BoxConnection conn = (BoxConnection) DriverManager.getConnection("jdbc:box:KerberosSPN=127.0.0.1;Logfile=" + logfile);
        try {
            // Called outside any doAs, so no Kerberos credentials are available.
            conn.run();
            fail();
        } catch (org.ietf.jgss.GSSException e) {
            // The exception's message is logged verbatim after level 0.
            assertTrue(log(logfile).contains("\t0\t" + e.getMessage()));
        }
        // A failed run leaves the kerberostoken setting unset.
        assertEquals(null, setting(conn, "kerberostoken"));
        conn.close();
    }
}
