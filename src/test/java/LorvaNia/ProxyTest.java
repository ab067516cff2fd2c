package LorvaNia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Proxy* and Firewall* settings as a program gives them, through DriverManager, with the
 * HTTPS Box stand-in of HttpsTrustTest (SSLServerCert "*") reached through tinyproxy (an HTTP
 * proxy asking for Basic authentication) and dante (a SOCKS server asking SOCKS5 clients for a
 * user of this machine, the boxproxy user that .ci/run makes), both started here on 127.0.0.1.
 */
public class ProxyTest {

    private static final String USER = "boxproxy";
    private static final String PASSWORD = "proxy-secret";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Process httpProxy;
    private static Process socksProxy;
    private static String httpPort;
    private static String socksPort;

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the proxy with its config file and waits until it listens on the port. */
    private static Process startProxy(int port, String config, String... command) throws Exception {
        File file = new File(folder.getRoot(), command[0] + ".conf");
        Files.write(file.toPath(), config.getBytes(StandardCharsets.US_ASCII));
        String[] line = new String[command.length + 1];
        System.arraycopy(command, 0, line, 0, command.length);
        line[command.length] = file.getPath();
        Process process = new ProcessBuilder(line).redirectErrorStream(true)
                .redirectOutput(new File(folder.getRoot(), command[0] + ".log")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(command[0] + " did not start");
    }

    @BeforeClass
    public static void startServers() throws Exception {
        HttpsTrustTest.startServer(folder.getRoot());
        int port = freePort();
        httpPort = String.valueOf(port);
        httpProxy = startProxy(port, "Port " + port + "\nListen 127.0.0.1\nAllow 127.0.0.1\nTimeout 60\n"
                + "BasicAuth " + USER + " " + PASSWORD + "\n", "tinyproxy", "-d", "-c");
        port = freePort();
        socksPort = String.valueOf(port);
        socksProxy = startProxy(port, "logoutput: stderr\ninternal: 127.0.0.1 port = " + port + "\nexternal: 127.0.0.1\n"
                + "clientmethod: none\nsocksmethod: username none\nuser.privileged: root\nuser.unprivileged: nobody\n"
                + "client pass { from: 127.0.0.1/32 to: 0.0.0.0/0 }\nsocks pass { from: 127.0.0.1/32 to: 0.0.0.0/0 }\n",
                "danted", "-f");
    }

    @AfterClass
    public static void stopServers() throws Exception {
        HttpsTrustTest.stopServer();
        for (Process process : new Process[] {httpProxy, socksProxy}) {
            if (process != null) {
                process.destroy();
                process.waitFor();
            }
        }
    }

    /** HttpRequest sets the SOCKS user and version JVM-wide; each test starts without them. */
    @After
    public void clearJvmWideSocksSettings() {
        Authenticator.setDefault(null);
        System.clearProperty("socksProxyVersion");
    }

    /** The first user's name that SELECT gives with the settings, or the failure's message; ProxyAutoDetect is off unless they say otherwise. */
    private static String call(String... pairs) {
        String[] settings = new String[pairs.length + 4];
        System.arraycopy(new String[] {"SSLServerCert", "*", "ProxyAutoDetect", "false"}, 0, settings, 0, 4);
        System.arraycopy(pairs, 0, settings, 4, pairs.length);
        return HttpsTrustTest.firstUser(settings);
    }

    @Test
    public void theHttpProxyTakesTheProxyUserOrTheTunnelFirewallsUser() {
        String[] proxy = {"ProxyServer", "127.0.0.1", "ProxyPort", httpPort};
        assertEquals("Proxy Authentication Required", call(proxy));
        assertEquals("Proxy Authentication Required", call(proxy[0], proxy[1], proxy[2], proxy[3], "ProxyUser", USER,
                "ProxyPassword", PASSWORD, "ProxyAuthScheme", "NONE"));
        assertEquals("Ada Admin", call(proxy[0], proxy[1], proxy[2], proxy[3], "ProxyUser", USER,
                "ProxyPassword", PASSWORD, "ProxyAuthScheme", "BASIC"));
        // the firewall comes before the proxy, here at a port where nothing listens
        assertEquals("Ada Admin", call("FirewallType", "TUNNEL", "FirewallServer", "127.0.0.1",
                "FirewallPort", httpPort, "FirewallUser", USER, "FirewallPassword", PASSWORD,
                "ProxyServer", "127.0.0.1", "ProxyPort", "1"));
    }

    @Test
    public void proxyAutoDetectLeavesTheChoiceToTheJdk() {
        assertEquals("Ada Admin", call("ProxyAutoDetect", "true", "ProxyServer", "127.0.0.1", "ProxyPort", httpPort));
    }

    @Test
    public void socks5TakesTheFirewallUser() {
        assertEquals("SOCKS : authentication failed", call("FirewallType", "SOCKS5", "FirewallServer", "127.0.0.1", "FirewallPort", socksPort));
        assertEquals("Ada Admin", call("FirewallType", "SOCKS5", "FirewallServer", "127.0.0.1",
                "FirewallPort", socksPort, "FirewallUser", USER, "FirewallPassword", PASSWORD));
    }

    @Test
    public void socks4NeedsNoUser() {
        assertEquals("Ada Admin", call("FirewallType", "SOCKS4", "FirewallServer", "127.0.0.1", "FirewallPort", socksPort));
        // with no SOCKS server at FirewallPort the call fails: it does not go direct
        assertEquals("Connection refused", call("FirewallType", "SOCKS4", "FirewallServer", "127.0.0.1", "FirewallPort", "1"));
    }
}
