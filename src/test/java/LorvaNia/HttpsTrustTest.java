package LorvaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import javax.net.ssl.SSLException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SSLServerCert against the Box stand-in (stubs/box_server.py) speaking HTTPS on 127.0.0.1 with a
 * self-signed certificate made here, which the JDK's usual trust does not know.
 */
public class HttpsTrustTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Process server;
    private static String previousHost;
    private static KeyPair serverKeys;
    private static String serverCertificate;

    private static String pem(String label, byte[] der) {
        return "-----BEGIN " + label + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END " + label + "-----\n";
    }

    /** A new key pair with its self-signed certificate for 127.0.0.1, as PEM. */
    private static String certificate(KeyPair keys) throws Exception {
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

    private static File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        serverKeys = keys();
        serverCertificate = certificate(serverKeys);
        server = new ProcessBuilder("python3", "stubs/box_server.py", "0", "stubs/box_data.json",
                write("server.pem", serverCertificate).getPath(),
                write("server.key", pem("PRIVATE KEY", serverKeys.getPrivate().getEncoded())).getPath())
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        previousHost = System.getProperty(HttpRequest.HOST_PROPERTY);
        System.setProperty(HttpRequest.HOST_PROPERTY, line.substring(line.indexOf("https://")));
    }

    @AfterClass
    public static void stopServer() {
        if (previousHost == null) {
            System.clearProperty(HttpRequest.HOST_PROPERTY);
        } else {
            System.setProperty(HttpRequest.HOST_PROPERTY, previousHost);
        }
        server.destroy();
    }

    /** The signed-in user's name, read with the SSLServerCert given (null for none). */
    private static String me(String sslServerCert) throws Exception {
        ResponseContext response = new ResponseContext();
        response.setParameter("requesttype", "GET");
        response.setParameter("url", "https://api.box.com/2.0/users/me");
        response.setParameter("accesstoken", "stub-token-ada");
        response.getHeaders().setString("Timeout", "20");
        if (sslServerCert != null) {
            response.getHeaders().setString("SSLServerCert", sslServerCert);
        }
        new BoxRequestHandler().handleRequest(response);
        return response.getResults().get(0).getString("name");
    }

    /** The failure of a call made with the SSLServerCert given (null for none). */
    private static ApiException refusal(String sslServerCert) {
        JsonObject settings = new JsonObject();
        if (sslServerCert != null) {
            settings.setString("sslservercert", sslServerCert);
        }
        HttpRequest request = new HttpRequest(settings);
        request.setUrl("https://api.box.com/2.0/users/me");
        try {
            request.send("GET");
        } catch (ApiException e) {
            assertEquals(0, request.getStatusCode());
            return e;
        }
        throw new AssertionError("accepted");
    }

    @Test
    public void starAcceptsTheServer() throws Exception {
        assertEquals("Ada Admin", me("*"));
    }

    @Test
    public void withoutSSLServerCertTheJdksTrustRefusesTheServer() throws Exception {
        assertTrue(refusal(null).getCause() instanceof SSLException);
    }

    @Test
    public void theServersCertificateAsPemTextOrItsPublicKeyInAFileIsAccepted() throws Exception {
        assertEquals("Ada Admin", me(serverCertificate));
        assertEquals("Ada Admin", me(write("server.pub", pem("PUBLIC KEY", serverKeys.getPublic().getEncoded())).getPath()));
    }

    @Test
    public void anotherCertificateIsRefused() throws Exception {
        assertTrue(refusal(certificate(keys())).getCause() instanceof SSLException);
    }

    @Test
    public void anSSLServerCertThatCannotBeReadFailsTheCallWithTheStoresError() {
        assertEquals("Cannot open certificate store: could not read store data.",
                refusal(new File(folder.getRoot(), "missing.pem").getPath()).getMessage());
    }
}
