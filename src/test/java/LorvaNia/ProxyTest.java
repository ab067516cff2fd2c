package LorvaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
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
 * The Proxy* and Firewall* settings, with the Box stand-in (stubs/box_server.py) reached through
 * tinyproxy (an HTTP proxy asking for Basic authentication) and dante (a SOCKS server asking SOCKS5
 * clients for a user of this machine, the boxproxy user that .ci/run makes), both started here on
 * 127.0.0.1.
 */
public class ProxyTest {

    private static final String USER = "boxproxy";
    private static final String PASSWORD = "proxy-secret";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Process box;
    private static Process httpProxy;
    private static Process socksProxy;
    private static String httpPort;
    private static String socksPort;
    private static String previousHost;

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
        box = new ProcessBuilder("python3", "stubs/box_server.py", "0").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(box.getInputStream())).readLine();
        previousHost = System.getProperty(HttpRequest.HOST_PROPERTY);
        System.setProperty(HttpRequest.HOST_PROPERTY, line.substring(line.indexOf("http://")));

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
        if (previousHost == null) {
            System.clearProperty(HttpRequest.HOST_PROPERTY);
        } else {
            System.setProperty(HttpRequest.HOST_PROPERTY, previousHost);
        }
        for (Process process : new Process[] {box, httpProxy, socksProxy}) {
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

    /** The settings of the name/value pairs, with ProxyAutoDetect off unless they say otherwise. */
    private static JsonObject settings(String... pairs) {
        JsonObject settings = new JsonObject();
        settings.setString("Timeout", "20");
        settings.setString("ProxyAutoDetect", "false");
        for (int i = 0; i < pairs.length; i += 2) {
            settings.setString(pairs[i], pairs[i + 1]);
        }
        return settings;
    }

    /** The status of a Box call with the settings, or the ApiException's code ("" for a failed connection). */
    private static String call(JsonObject settings) {
        HttpRequest request = new HttpRequest(settings);
        request.setUrl("https://api.box.com/2.0/users/me");
        request.setAuthorization("Bearer stub-token-ada");
        try {
            request.send("GET");
            return String.valueOf(request.getStatusCode());
        } catch (ApiException e) {
            return e.getCode();
        }
    }

    @Test
    public void theHttpProxyTakesTheProxyUserOrTheTunnelFirewallsUser() {
        String[] proxy = {"ProxyServer", "127.0.0.1", "ProxyPort", httpPort};
        assertEquals("407", call(settings(proxy)));
        assertEquals("407", call(settings(proxy[0], proxy[1], proxy[2], proxy[3], "ProxyUser", USER,
                "ProxyPassword", PASSWORD, "ProxyAuthScheme", "NONE")));
        assertEquals("200", call(settings(proxy[0], proxy[1], proxy[2], proxy[3], "ProxyUser", USER,
                "ProxyPassword", PASSWORD, "ProxyAuthScheme", "BASIC")));
        // the firewall comes before the proxy, here at a port where nothing listens
        assertEquals("200", call(settings("FirewallType", "TUNNEL", "FirewallServer", "127.0.0.1",
                "FirewallPort", httpPort, "FirewallUser", USER, "FirewallPassword", PASSWORD,
                "ProxyServer", "127.0.0.1", "ProxyPort", "1")));
    }

    @Test
    public void proxyAutoDetectLeavesTheChoiceToTheJdk() {
        assertEquals("200", call(settings("ProxyAutoDetect", "true", "ProxyServer", "127.0.0.1", "ProxyPort", httpPort)));
    }

    @Test
    public void socks5TakesTheFirewallUser() {
        assertEquals("", call(settings("FirewallType", "SOCKS5", "FirewallServer", "127.0.0.1", "FirewallPort", socksPort)));
        assertEquals("200", call(settings("FirewallType", "SOCKS5", "FirewallServer", "127.0.0.1",
                "FirewallPort", socksPort, "FirewallUser", USER, "FirewallPassword", PASSWORD)));
    }

    @Test
    public void socks4NeedsNoUser() {
        assertEquals("200", call(settings("FirewallType", "SOCKS4", "FirewallServer", "127.0.0.1", "FirewallPort", socksPort)));
    }
}
