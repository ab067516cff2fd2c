package LorvaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cdata.jdbc.box.BoxConnection;
import cdata.jdbc.box.BoxJDBCClassFactory;

/**
 * SSLServerCert as a program gives it, through DriverManager and BoxJDBCClassFactory, against the
 * Box stand-in (stubs/box_server.py) speaking HTTPS on 127.0.0.1 with a self-signed certificate
 * made here, which the JDK's usual trust does not know. ProxyTest reaches the same server.
 */
public class HttpsTrustTest {

    /**
     * Holds the server's certificate and key and the extra files the tests write; it is removed
     * after the class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static BoxStandIn server;
    private static KeyPair serverKeys;
    private static String serverCertificate;

    /**
     * Wraps DER bytes as PEM: MIME base64 with line breaks, between BEGIN and END lines that carry
     * the label.
     */
    private static String pem(String label, byte[] der) {
        return "-----BEGIN " + label + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END " + label + "-----\n";
    }

    /** A new key pair with its self-signed certificate for 127.0.0.1, as PEM. */
    private static String certificate(KeyPair keys) throws Exception {
        // Issuer and subject are the same name, so the certificate is self-signed. The serial is
        // the current time in milliseconds, and it is valid from one minute ago for one day,
        // signed with SHA-256 over RSA.
        X500Name name = new X500Name("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        return pem("CERTIFICATE", new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000),
                new Date(now + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded());
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    /** Starts the stand-in behind TLS with a new certificate, kept in dir, and points box.host at it. */
    static void startServer(File dir) throws Exception {
        serverKeys = keys();
        serverCertificate = certificate(serverKeys);
        // The private key is written as the PKCS#8 DER that getEncoded gives for an RSA key, under
        // the PRIVATE KEY label.
        server = new BoxStandIn("stubs/box_data.json", write(dir, "server.pem", serverCertificate).getPath(),
                write(dir, "server.key", pem("PRIVATE KEY", serverKeys.getPrivate().getEncoded())).getPath());
    }

    @BeforeClass
    public static void startServer() throws Exception {
        startServer(folder.getRoot());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The first user's name that SELECT gives with the settings (name, value, ...) as Properties, or the failure's message. */
    static String firstUser(String... settings) {
        Properties properties = new Properties();
        // Settings come in name and value pairs, read two at a time.
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        // The URL carries the access token and a 20 second timeout; try-with-resources closes the
        // connection on both paths.
        try (Connection conn = DriverManager.getConnection("jdbc:box:OAuthAccessToken=stub-token-ada;Timeout=20", properties)) {
            ResultSet rs = new BoxJDBCClassFactory().createStatement((BoxConnection) conn).executeQuery("SELECT Name FROM Users");
            rs.next();
            return rs.getString(1);
        } catch (SQLException e) {
            return e.getMessage();
        }
    }

    @Test
    public void starAcceptsTheServer() {
        // An asterisk accepts the server whatever its certificate.
        assertEquals("Ada Admin", firstUser("SSLServerCert", "*"));
    }

    @Test
    public void withoutSSLServerCertTheJdksTrustRefusesTheServer() {
        // With no setting, the JDK's default trust check cannot build a path to the self-signed
        // certificate.
        String refusal = firstUser();
        assertTrue(refusal, refusal.startsWith("PKIX path building failed"));
    }

    @Test
    public void theServersCertificateAsPemTextOrItsPublicKeyInAFileIsAccepted() throws Exception {
        // The server accepts the certificate's PEM text, a file holding only the server's public
        // key, and a file with the server certificate followed by an unrelated one.
        assertEquals("Ada Admin", firstUser("SSLServerCert", serverCertificate));
        assertEquals("Ada Admin", firstUser("SSLServerCert",
                write(folder.getRoot(), "server.pub", pem("PUBLIC KEY", serverKeys.getPublic().getEncoded())).getPath()));
        assertEquals("Ada Admin", firstUser("SSLServerCert", write(folder.getRoot(), "chain.pem", serverCertificate + certificate(keys())).getPath()));
    }

    @Test
    public void anotherCertificateIsRefused() throws Exception {
        // A fresh certificate over new keys fails the match with the driver's own message.
        assertEquals("The server certificate does not match SSLServerCert.", firstUser("SSLServerCert", certificate(keys())));
    }

    @Test
    public void anSSLServerCertThatCannotBeReadFailsTheCallWithTheStoresError() {
        // A path to a file that was never written fails when the certificate store is opened.
        assertEquals("Cannot open certificate store: could not read store data.",
                firstUser("SSLServerCert", new File(folder.getRoot(), "missing.pem").getPath()));
    }
}
