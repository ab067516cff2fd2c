/*
 * Runs a local HTTP listener that catches the browser's OAuth redirect and turns its query into a
 * verifier or an error. The caller calls start, then calls processRequests again and again while
 * isWaiting is true, and finally calls stop. A query with a code stores that code in the settings
 * and clears waiting. A query with an error sends the error page, closes the listener and throws.
 * Any other request gets a 404.
 */
package LorvaNia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * The local server the OAuth authorize page redirects the browser to. It listens on host and
 * port (127.0.0.1 and a free port unless set), and the first request that carries a code or an
 * error ends the wait: the code becomes the settings' verifier, an error is thrown.
 */
public class OAuthWebServer {
    /**
     * The code from the redirect is written here as the verifier.
     */
    private final OAuthSettings settings;
    private String successPage = "";
    private String errorPage = "";
    private String host = "127.0.0.1";
    /**
     * With 0 the system picks a free port; getPort reports the port that was actually bound.
     */
    private int port = 0;
    private int protocol = 0;
    private ServerSocketFactory sslFactory;
    private ServerSocket server;
    private boolean waiting;

    public OAuthWebServer(OAuthSettings settings) {
        this.settings = settings;
    }

    public void setSuccessPage(String page) {
        successPage = page;
    }

    public void setErrorPage(String page) {
        errorPage = page;
    }

    /** 1 for https, which needs enableSsl (the JDK's javax.net.ssl.keyStore holds its key). */
    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void enableSsl() {
        sslFactory = SSLServerSocketFactory.getDefault();
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        // Before start this is the configured port, and after start the bound one, so a redirect
        // address built after start carries the real port.
        return server != null ? server.getLocalPort() : port;
    }

    public boolean isStarted() {
        return server != null;
    }

    public boolean isWaiting() {
        return waiting;
    }

    public void start() throws ApiException {
        try {
            // SSL is used only when protocol is 1 and enableSsl was called; protocol 1 without
            // enableSsl still opens a plain socket.
            ServerSocketFactory factory = protocol == 1 && sslFactory != null ? sslFactory : ServerSocketFactory.getDefault();
            server = factory.createServerSocket(port, 5, InetAddress.getByName(host));
            // The 500 ms limit makes accept in processRequests end with a SocketTimeoutException,
            // so each call returns within about half a second when nothing arrives.
            server.setSoTimeout(500);
            waiting = true;
        } catch (Exception ex) {
            throw ExceptionFactory.create("OAuthException", "Cannot listen on {0}:{1}: {2}", new Object[]{host, String.valueOf(port), ex.getMessage()});
        }
    }

    /** Answers the requests that come within half a second. */
    public void processRequests() throws ApiException {
        try (Socket client = server.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            // "GET /cb?code=abc HTTP/1.1" yields the target "/cb?code=abc"; a missing request line
            // gives "".
            String[] requestLine = StringUtils.split(StringUtils.valueOrDefault(in.readLine(), ""), ' ');
            String target = requestLine.length > 1 ? requestLine[1] : "";
            for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
                // the headers are read so that closing the socket doesn't reset the reply
            }
            String code = null;
            String error = null;
            String page = "";
            int q = target.indexOf('?');
            // For "/cb?code=a%2Fb&state=x", code becomes "a/b" and state is ignored.
            for (String pair : StringUtils.split(q < 0 ? "" : target.substring(q + 1), true, "&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (name.equals("code")) {
                    code = value;
                } else if (name.equals("error")) {
                    error = value;
                } else if (name.equals("error_description")) {
                    // The description is held in page until it is joined to the error below.
                    page = value;
                }
            }
            String status = "200 OK";
            // Error is checked first, so a query that carries both a code and an error is refused.
            if (error != null) {
                // "error=access_denied&error_description=no" becomes "access_denied: no".
                error = error + (page.length() > 0 ? ": " + page : "");
                page = errorPage;
            } else if (code != null) {
                page = successPage;
                settings.setVerifier(code);
                // The listener stays open after success; the caller still has to call stop.
                waiting = false;
            } else {
                // A request such as a favicon fetch, or one with no query, gets an empty 404 and
                // leaves waiting true.
                status = "404 Not Found";
                page = "";
            }
            byte[] body = page.getBytes("UTF-8");
            OutputStream out = client.getOutputStream();
            // Content-Length is the UTF-8 byte count of the body, not its character count.
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(body);
            out.flush();
            // The reply goes out before the throw, so the browser still shows the error page.
            if (error != null) {
                stop();
                throw ExceptionFactory.create("OAuthException", "The authorization was refused: {0}", new Object[]{error});
            }
        } catch (ApiException ex) {
            // Rethrown as is, so the generic catch below does not wrap it again.
            throw ex;
        } catch (SocketTimeoutException ex) {
            // nothing came; the caller checks its timeout and calls again
        } catch (Exception ex) {
            throw new ApiException("OAuthException", ex.getMessage(), ex);
        }
    }

    public void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (Exception ex) {
        }
        // Clearing server makes isStarted false, and getPort falls back to the configured port.
        server = null;
    }
}
