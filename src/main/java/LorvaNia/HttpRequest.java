package LorvaNia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One HTTP request: GET, POST, PUT or DELETE with headers and a text or byte body, giving the
 * status and the reply as text and as bytes. A status of 400 or more, or a failed connection,
 * throws an ApiException.
 */
public class HttpRequest {

    /**
     * The Java system property that points every Box host (api, upload and account.box.com) at
     * another server, given as scheme://host:port, e.g. -Dbox.host=http://127.0.0.1:8765. Unset,
     * the real hosts are used.
     */
    public static final String HOST_PROPERTY = "box.host";
    private static final Pattern BOX_HOST = Pattern.compile("^https://(api|upload|account)\\.box\\.com");

    static {
        // the JDK sends no Basic user to an HTTP proxy for an HTTPS tunnel unless this allows it
        if (System.getProperty("jdk.http.auth.tunneling.disabledSchemes") == null) {
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        }
    }

    private final JsonObject settings;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private String url = "";
    private byte[] body;
    private int statusCode;
    private String response = "";
    private byte[] responseBytes = new byte[0];

    /** The connection settings read here, by name. */
    private static final String[] SETTINGS = {"Timeout", "SSLServerCert", "ProxyAutoDetect", "ProxyServer", "ProxyPort", "ProxyUser",
            "ProxyPassword", "ProxyAuthScheme", "FirewallType", "FirewallServer", "FirewallPort", "FirewallUser", "FirewallPassword"};

    /** Copies the connection's settings that a request reads into the given settings; Offline=true sends nothing to Box. */
    static JsonObject settingsOf(ConnectionImpl connection, JsonObject settings) throws ApiException {
        if (connection.getBoolean("offline", false)) {
            throw new ApiException("OfflineException", "Offline=true: nothing is sent to Box; only SELECTs of cached tables are answered.");
        }
        for (String name : SETTINGS) {
            settings.setString(name, connection.getProperty(name));
        }
        return settings;
    }

    /**
     * @param settings connection settings by name, of which Timeout (seconds; 0 or none waits
     *                 without end), SSLServerCert and the Proxy* and Firewall* ones are read here
     */
    public HttpRequest(JsonObject settings) {
        this.settings = settings;
    }

    /** The url with its Box host replaced by the box.host property, when that is set. */
    public static String resolveUrl(String url) {
        String host = System.getProperty(HOST_PROPERTY);
        if (StringUtils.isEmpty(host)) {
            return url;
        }
        return BOX_HOST.matcher(url).replaceFirst(Matcher.quoteReplacement(host));
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBody(String body) {
        this.body = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setAccept(String accept) {
        addHeader("Accept", accept);
    }

    public void setAuthorization(String authorization) {
        addHeader("Authorization", authorization);
    }

    public void setContentType(String contentType) {
        addHeader("Content-Type", contentType);
    }

    /** 0 until a reply has come. */
    public int getStatusCode() {
        return statusCode;
    }

    /** The reply text, also that of an error reply. */
    public String getResponse() {
        return response;
    }

    /** The reply's bytes (a downloaded file). */
    public byte[] getResponseBytes() {
        return responseBytes;
    }

    /**
     * Opens the connection through the JDK proxy the settings name: the firewall when
     * FirewallServer is set with FirewallType TUNNEL (an HTTP proxy) or SOCKS4/SOCKS5, else
     * ProxyServer unless ProxyAutoDetect leaves the choice to the JDK's ProxySelector. The
     * firewall's or proxy's user answers the proxy's request for authentication (the JDK picks
     * the scheme the proxy asks for; ProxyAuthScheme NONE sends no user). The JDK asks for a SOCKS
     * user through the default Authenticator and takes the SOCKS version from the socksProxyVersion
     * property, so for SOCKS both are set JVM-wide.
     */
    private HttpURLConnection open(URL target) throws IOException {
        String type = StringUtils.toLowerCase(settings.getValue("firewalltype"));
        String server = settings.getValue("firewallserver");
        boolean socks = type.startsWith("socks");
        String prefix = "firewall";
        if (StringUtils.isEmpty(server) || !(socks || type.equals("tunnel"))) {
            prefix = "proxy";
            server = StringUtils.toBoolean(settings.getValue("proxyautodetect"), false) ? null : settings.getValue("proxyserver");
        }
        if (StringUtils.isEmpty(server)) {
            return (HttpURLConnection) target.openConnection();
        }
        final String host = server;
        final int port = StringUtils.toInt(settings.getValue(prefix + "port"), socks ? 1080 : 80);
        HttpURLConnection conn = (HttpURLConnection) target.openConnection(
                new Proxy(socks ? Proxy.Type.SOCKS : Proxy.Type.HTTP, new InetSocketAddress(server, port)));
        if (socks) {
            System.setProperty("socksProxyVersion", type.equals("socks4") ? "4" : "5");
        }
        final String user = settings.getValue(prefix + "user");
        final String password = StringUtils.valueOrDefault(settings.getValue(prefix + "password"), "");
        if (!StringUtils.isEmpty(user) && !(prefix.equals("proxy") && "none".equalsIgnoreCase(settings.getValue("proxyauthscheme")))) {
            Authenticator auth = new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    boolean proxy = getRequestorType() == RequestorType.PROXY || "SOCKS5".equals(getRequestingProtocol());
                    return proxy && host.equalsIgnoreCase(getRequestingHost()) && getRequestingPort() == port
                            ? new PasswordAuthentication(user, password.toCharArray()) : null;
                }
            };
            conn.setAuthenticator(auth);
            if (socks) {
                Authenticator.setDefault(auth);
            }
        }
        return conn;
    }

    /**
     * With SSLServerCert set, an HTTPS connection trusts any server for "*", else only a server
     * whose certificate has the public key of a certificate (any of a chain file's) or of the key
     * given as PEM text or as a file's path (read with CertificateStore); the host name is then
     * not checked. Unset, the JDK's usual trust holds.
     */
    private void trustServer(HttpURLConnection conn) throws IOException {
        String cert = settings.getValue("sslservercert");
        if (StringUtils.isEmpty(cert) || !(conn instanceof HttpsURLConnection)) {
            return;
        }
        final boolean any = cert.equals("*");
        final List<ByteBuffer> expected = new ArrayList<ByteBuffer>();
        if (!any) {
            CertificateStore store = new CertificateStore();
            store.load(cert.contains("-----BEGIN") ? 7 : 6, cert.getBytes(StandardCharsets.UTF_8), "");
            PublicKey publicKey = store.getPublicKey("*", null);
            if (publicKey != null) {
                expected.add(ByteBuffer.wrap(publicKey.getEncoded()));
            }
            try {
                store.listCertificates((pem, subject, issuer, serialNumber, hasPrivateKey) ->
                        expected.add(ByteBuffer.wrap(CryptoUtil.toX509Certificate(pem).getPublicKey().getEncoded())));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        TrustManager trust = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!any && !expected.contains(ByteBuffer.wrap(chain[0].getPublicKey().getEncoded()))) {
                    throw new CertificateException("The server certificate does not match SSLServerCert.");
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {trust}, null);
            ((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        ((HttpsURLConnection) conn).setHostnameVerifier((name, session) -> true);
    }

    /**
     * Sends the request and returns the reply text. An error reply without a body gives the
     * status line's text instead, and a failed connection the failure's message.
     */
    public String send(String method) throws ApiException {
        statusCode = 0;
        response = "";
        responseBytes = new byte[0];
        try {
            HttpURLConnection conn = open(URI.create(resolveUrl(url)).toURL());
            trustServer(conn);
            conn.setRequestMethod(method);
            int timeout = StringUtils.toInt(settings.getValue("Timeout"), 0) * 1000;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null && !method.equals("GET") && !method.equals("DELETE")) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            statusCode = conn.getResponseCode();
            InputStream in = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                try (InputStream reply = in) {
                    responseBytes = reply.readAllBytes();
                    response = new String(responseBytes, StandardCharsets.UTF_8);
                }
            }
            if (statusCode >= 400 && response.isEmpty()) {
                response = StringUtils.valueOrDefault(conn.getResponseMessage(), "HTTP " + statusCode);
            }
        } catch (IOException | DecodeException e) {
            response = ErrorFormatter.describe(e);
            throw new ApiException("", response, e);
        }
        if (statusCode >= 400) {
            throw new ApiException(String.valueOf(statusCode), response);
        }
        return response;
    }
}
