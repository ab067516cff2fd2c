/*
 * Runs OAuth 1.0 and 2.0 authorization for an OAuthSettings object: a password grant, a browser
 * flow with a local callback server, or a direct access-token request, with authorize choosing
 * which one runs. Each flow builds a fresh OAuthClient, copies settings onto it (proxy and
 * firewall values through applyProxySettings), sends the request, and writes the token, token
 * secret, last response and extra parameters back into the same settings object. When internalCall
 * is false, results also go into the ResponseContext under keys such as token, token_secret, url
 * and param:name, and the context is flushed; when it is true, they stay on the settings only. The
 * browser flow calls getSignedUrl to build the authorization URL and waits for the callback until
 * a timeout. It then calls getAccessToken, unless the version is 2.0 with an implicit or unknown
 * grant. Helpers cover percent-encoding, launching the OS browser and the HTML status page served
 * by the callback server.
 */
package LorvaNia;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class OAuthUtils {

    /**
     * The RFC 3986 unreserved set; urlEncode copies bytes found here unchanged and percent-encodes
     * every other byte.
     */
    private static final String UNRESERVED_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.~";
    /**
     * Used as the default grant type and as the message for ERROR statuses.
     */
    public static final String EMPTY = "";
    // Browser Request Modes
    public static final int REQUEST_MODE_DIRECT = 0;
    public static final int REQUEST_MODE_BROWSER = 1;

    /**
     * Copies configuration-style keys (OAuthAccessToken, CallbackUrl and so on) to the lowercase
     * keys in the same object. Both ResponseType and GrantType are written to grant_type, with
     * GrantType written second.
     */
    public static void copyOAuthSettings(JsonObject obj) throws ApiException {
        StringUtils.putValue(obj, "token", obj.getValue("OAuthAccessToken"));
        StringUtils.putValue(obj, "token_secret", obj.getValue("OAuthAccessTokenSecret"));
        StringUtils.putValue(obj, "authorize_url", obj.getValue("OAuthAuthorizationUrl"));
        StringUtils.putValue(obj, "access_token_url", obj.getValue("OAuthAccessTokenUrl"));
        StringUtils.putValue(obj, "callback_url", obj.getValue("CallbackUrl"));
        StringUtils.putValue(obj, "client_id", obj.getValue("OAuthClientId"));
        StringUtils.putValue(obj, "client_secret", obj.getValue("OAuthClientSecret"));
        StringUtils.putValue(obj, "grant_type", obj.getValue("ResponseType"));
        StringUtils.putValue(obj, "grant_type", obj.getValue("GrantType"));
        StringUtils.putValue(obj, "other_options", obj.getValue("OtherOptions"));
        StringUtils.putValue(obj, "post_data", obj.getValue("PostData"));
        StringUtils.putValue(obj, "refresh_token", obj.getValue("OAuthRefreshToken"));
        StringUtils.putValue(obj, "request_token_url", obj.getValue("OAuthRequestTokenUrl"));
        StringUtils.putValue(obj, "sign_method", obj.getValue("SignMethod"));
        StringUtils.putValue(obj, "version", obj.getValue("OAuthVersion"));

        // The substring(11) strips the 11-character "OAuthParam:" prefix, so "OAuthParam:scope" is
        // copied as "param:scope".
        for (String oAuthParam : obj.findKeys("OAuthParam:*")) {
            StringUtils.putValue(obj, "param:" + oAuthParam.substring(11), obj.getValue(oAuthParam));
        }
    }

    /**
     * Every flow calls this before sending its request, so SSL certificate, firewall, proxy and
     * record-to-file settings reach each OAuthClient it creates.
     */
    private static void applyProxySettings(OAuthClient oAuthInfo, OAuthSettings settings)
            throws ApiException {
        oAuthInfo.setConfigValue("SSLCert", settings.getSslCert());
        oAuthInfo.setConfigValue("firewall_server", settings.getFirewallServer());
        oAuthInfo.setConfigValue("firewall_type", settings.getFirewallType());
        oAuthInfo.setConfigValue("firewall_user", settings.getFirewallUser());
        oAuthInfo.setConfigValue("firewall_password", settings.getFirewallPassword());
        oAuthInfo.setConfigValue("firewall_port", settings.getFirewallPort());
        oAuthInfo.setConfigValue("proxy_auto", settings.getProxyAuto());
        oAuthInfo.setConfigValue("proxy_authscheme", settings.getProxyAuthScheme());
        oAuthInfo.setConfigValue("proxy_ssltype", settings.getProxySslType());
        oAuthInfo.setConfigValue("proxy_server", settings.getProxyServer());
        oAuthInfo.setConfigValue("proxy_user", settings.getProxyUser());
        oAuthInfo.setConfigValue("proxy_password", settings.getProxyPassword());
        oAuthInfo.setConfigValue("proxy_port", settings.getProxyPort());
        oAuthInfo.setConfigValue("recordtofile", settings.getRecordToFile());
    }

    /**
     * Percent-encodes the UTF-8 bytes of value: unreserved ASCII passes through and all other
     * bytes become %XX in uppercase hex. For example, "a b" gives "a%20b" and "é" (bytes C3 A9)
     * gives "%C3%A9".
     */
    public static String urlEncode(String value) throws ApiException {
        byte[] utf8 = null;
        try {
            utf8 = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < utf8.length; i++) {
            char safeChar = (char) utf8[i];
            if (UNRESERVED_CHARS.indexOf(String.valueOf(safeChar)) >= 0) {
                sb.append(String.valueOf(safeChar));
            } else {
                // Maps the signed byte to 0..255; for example, -61 + 256 = 195, which prints as
                // "c3" and is appended as "%C3".
                int byteValue = utf8[i] >= 0 ? utf8[i] : utf8[i] + 256;
                String hex = Integer.toHexString(byteValue);
                // percent-encoding always uses two hex digits
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append("%" + String.valueOf(hex).toUpperCase());
            }
        }

        return sb.toString();
    }

    /**
     * Direct mode has no browser step: it exchanges whatever verifier or refresh token the
     * settings already hold.
     */
    private static void requestTokenDirect(OAuthSettings settings, ResponseContext context, boolean internalCall) throws ApiException {
        // Ask for Access Token
        getAccessToken(settings, context, internalCall);
    }

    /**
     * When a verifier is already set, the whole callback-server block is skipped and the method
     * goes straight to loading params and the token exchange.
     */
    private static void authorizeWithBrowser(OAuthSettings settings, ResponseContext context, boolean internalCall) throws ApiException {
        if (StringUtils.isNullOrEmpty(settings.getVerifier())) {
            // The local server receives the provider's redirect and shows one of the two status
            // pages built below.
            OAuthWebServer oAuthWebServer = new OAuthWebServer(settings);
            oAuthWebServer.setSuccessPage(buildStatusPage(settings.getSuccessTitle(),
                "You may now close this window."));
            oAuthWebServer.setErrorPage(buildStatusPage(settings.getFailureTitle(),
                "Please check your user and connection details and try again.<br>If issues persist, please contact support@acme.example.<br><br>You may now close this window."));

            String callbackUrl = settings.getCallbackUrl();
            if (StringUtils.isNullOrEmpty(callbackUrl)) {
                int port;
                if (!oAuthWebServer.isStarted()) {
                    oAuthWebServer.start();
                }
                port = oAuthWebServer.getPort();

                callbackUrl = "http://127.0.0.1:" + port + "/";
            } else {
                String serverHostname = "";

                int portLocation = -1;
                int pathLocation = -1;
                // Host, port and path are found by hand; the port and path searches start after
                // "://" so the scheme's colon is not taken as the port separator.
                int schemeLocation = callbackUrl.indexOf("://");
                // An https callback switches the server to protocol 1 and turns on SSL before it
                // starts.
                if (callbackUrl.startsWith("https://")) {
                    oAuthWebServer.setProtocol(1);
                    oAuthWebServer.enableSsl();
                }

                portLocation = callbackUrl.indexOf(":", (schemeLocation == -1) ? 0 : (schemeLocation + 3));
                pathLocation = callbackUrl.indexOf("/", (schemeLocation == -1) ? 0 : (schemeLocation + 3));

                // This throws before any substring relies on schemeLocation, so a URL such as
                // "localhost:8080" is rejected.
                if (schemeLocation == -1) {
                    throw ExceptionFactory.create("OAuthException", "Invalid CallbackURL '{0}'. Protocol scheme must be specified.",
                        new Object[]{callbackUrl});
                }

                // The host runs up to the port colon if there is one, else up to the first slash,
                // else to the end of the string; in the example above it is substring(7, 16) =
                // "localhost".
                if (portLocation == -1) {
                    if (pathLocation == -1) {
                        serverHostname = callbackUrl.substring(schemeLocation + 3);
                    } else {
                        serverHostname = callbackUrl.substring(schemeLocation + 3, pathLocation);
                    }
                } else {
                    serverHostname = callbackUrl.substring(schemeLocation + 3, portLocation);
                }

                oAuthWebServer.setHost(serverHostname);

                if (portLocation != -1) {
                    // The port text lies between the colon and the path or the end ("8080" in the
                    // example). Non-numeric text gives 0, in which case setPort is skipped and the
                    // URL is left as written.
                    int port = StringUtils.toInt(callbackUrl
                        .substring(portLocation + 1, (pathLocation == -1) ? (callbackUrl.length()) : pathLocation), 0);
                    if (port != 0) {
                        oAuthWebServer.setPort(port);
                    }
                    if (!oAuthWebServer.isStarted()) {
                        oAuthWebServer.start();
                    }
                } else {
                    if (!oAuthWebServer.isStarted()) {
                        oAuthWebServer.start();
                    }

                    if (pathLocation == -1) {
                        callbackUrl = callbackUrl + ":" + oAuthWebServer.getPort() + "/";
                    } else {
                        String lefty = callbackUrl.substring(0, pathLocation);
                        String righty = callbackUrl.substring(pathLocation);

                        callbackUrl = lefty + ":" + oAuthWebServer.getPort() + righty;
                    }
                }
            }

            // the callback server is stopped also when a step below fails
            try {
            // Logging happens only when a log id is set, at level 3.
            if (!StringUtils.isNullOrEmpty(settings.getLogId())) {
                LogRegistry.get(settings.getLogId()).log(3, "[OAuth] Listening on: " + oAuthWebServer.getHost() + ":" + oAuthWebServer.getPort());
            }

            // Stored before getSignedUrl so that the authorization URL carries the final port,
            // unless an authorization callback URL overrides it there.
            settings.setCallbackUrl(callbackUrl);

            // internalCall is true here, so the request token and params land on settings rather
            // than in the context.
            String signedUrl = OAuthUtils.getSignedUrl(settings, context, true);
            String command = "";

            // An explicit WebBrowser setting replaces the OS default command.
            if (!StringUtils.isNullOrEmpty(settings.getWebBrowser())) {
                command = settings.getWebBrowser();
            } else {
                command = getBrowserCommand();
            }

            // With an empty command no process is started, but the URL is still logged below.
            if (!StringUtils.isNullOrEmpty(command)) {
                launchBrowser(command, signedUrl);
            }

            if (!StringUtils.isNullOrEmpty(settings.getLogId())) {
                LogRegistry.get(settings.getLogId()).log(3, "[OAuth] Browser Command: " + command);
                LogRegistry.get(settings.getLogId()).log(3, "[OAuth] Browser URL: " + signedUrl);
            }

            // If the server is not running, no callback can arrive, so a preset verifier is
            // required instead.
            if (oAuthWebServer.isStarted()) {
                boolean timeoutReached = false;

                Date startTime = StringUtils.now();
                int timeOut = settings.getTimeout();

                // The deadline is the start time plus the timeout, as computed by
                // StringUtils.addInterval.
                Date end = StringUtils.addInterval(startTime, timeOut);
                // Requests are handled until the server stops waiting or the current time is past
                // the deadline (compareDates returning 1).
                while (oAuthWebServer.isWaiting() && !timeoutReached) {
                    oAuthWebServer.processRequests();
                    timeoutReached = (StringUtils.compareDates(StringUtils.now(), end) == 1);
                }

                // The server is stopped before the timeout exception so the port is released in
                // both outcomes.
                oAuthWebServer.stop();
                if (timeoutReached) {
                    throw ExceptionFactory.create("OAuthException", "Timeout. Please try again.", new Object[0]);
                }
            } else {
                throw ExceptionFactory.create("OAuthException",
                    "The verifier property must be set before calling this method.", new Object[0]);
            }
            } finally {
                // This stop also runs when getSignedUrl, launching the browser or the wait loop
                // throws.
                oAuthWebServer.stop();
            }
        }

        // Settings params are replaced by the context values whose keys match param:*.
        settings.setParams(StringUtils.filterByPattern(context.getValues(), "param:*"));

        // getVersion and getGrantType must be non-null here. For version "2.0" with grant
        // "implicit" or "unknown" no exchange happens; for version "1.0", any grant goes on to
        // getAccessToken.
        if (!(settings.getVersion().equals("2.0") && (settings.getGrantType().equals("implicit")
            || settings.getGrantType().equals("unknown")))) {
            getAccessToken(settings, context, internalCall);
        }
    }

    /**
     * Runs the password grant, always as OAuth 2.0 whatever version the settings hold, and
     * replaces settings params with the response.
     */
    private static void authorizeWithPassword(OAuthSettings settings, ResponseContext context, boolean internalCall) throws ApiException {
        // Either value being null or empty fails before any request is made.
        if (StringUtils.isNullOrEmpty(settings.getUser()) || StringUtils.isNullOrEmpty(settings.getPassword())) {
            throw new OAuthSettingsException("The User and Password are required for the Password grant type.");
        }

        OAuthClient info = new OAuthClient(context);
        info.setVersion("2.0");
        applyProxySettings(info, settings);
        // Sends the user, password, scope and current extra params to the access-token URL.
        info.requestPasswordToken(settings.getAccessTokenUrl(), settings.getUser(), settings.getPassword(),
            settings.getPasswordGrantScope(), settings.getParams());

        settings.setLastResponse(info.getLastResponse());
        // A new table is filled from every response parameter and then replaces the settings
        // params entirely.
        Hashtable allResponseParameters = new Hashtable();
        for (Object item : info.getResponseParams()) {
            ResponseParameter oAuthParam = (ResponseParameter) item;
            allResponseParameters.put(oAuthParam.getName(), oAuthParam.getValue());
        }
        settings.setParams(allResponseParameters);
        settings.setToken(info.getToken());
        settings.setTokenSecret(info.getTokenSecret());

        if (allResponseParameters.containsKey("expires_in")) {
            // A non-numeric expires_in is stored as -1; if the key is absent, the previous value
            // is left untouched.
            settings.setExpiresIn(StringUtils.toInt((String) allResponseParameters.get("expires_in"), -1));
        }
        if (allResponseParameters.containsKey("refresh_token")) {
            settings.setRefreshToken((String) allResponseParameters.get("refresh_token"));
        }
    }

    /**
     * Picks the command from os.name: "Windows 10" gives "cmd.exe /C start", "Mac OS X" gives
     * "open", and anything else gives "xdg-open".
     */
    private static String getBrowserCommand() {
        String browserCommand = "";

        // The initial "win" is overwritten by every branch below.
        String os = "win";
        String osName = System.getProperty("os.name").toLowerCase();

        if (osName.indexOf("win") >= 0) {
            os = "win";
        } else if (osName.indexOf("mac") >= 0) {
            os = "mac";
        } else {
            os = "other";
        }

        switch (os) {
            case "win":
                browserCommand = "cmd.exe /C start";
                break;
            case "mac":
                browserCommand = "open";
                break;
            default:
                browserCommand = "xdg-open";
                break;
        }

        return browserCommand;
    }

    /**
     * Appends the URL to the command with a space and runs it through Runtime.exec, which splits
     * the string on whitespace.
     */
    private static void launchBrowser(String baseCommand, String url) throws ApiException {
        String osName = System.getProperty("os.name").toLowerCase();

        Runtime rt = Runtime.getRuntime();
        String finalCommand = baseCommand;
        try {
            if (osName.indexOf("win") >= 0) {
                // On Windows, each cmd.exe metacharacter ^ & | < > ( ) " is prefixed with a caret
                // so cmd passes it literally; "a=1&b=2" becomes "a=1^&b=2".
                url = url.replaceAll("([\\^&|<>()\"])", "^$1");
            }
            finalCommand = baseCommand + " " + url;
            rt.exec(finalCommand);
        } catch (Exception ex) {
            // Any failure is rethrown with the full command line in its message.
            throw new ApiException("", ex.getMessage() + " - " + finalCommand, ex);
        }
    }

    /**
     * Builds a client from the settings' own response context, not a caller's, and returns the
     * Authorization header for the given HTTP method and URL using the stored token and secret.
     */
    public static String getAuthorizationHeader(OAuthSettings settings, String httpMethod, String url) throws ApiException {
        OAuthClient info = new OAuthClient(settings.getResponseContext());

        info.setClientId(settings.getClientId());
        info.setClientSecret(settings.getClientSecret());
        info.setSignMethod(settings.getSignMethod());
        info.setCallbackUrl(settings.getCallbackUrl());
        info.setContentType(settings.getContentType());
        info.setVersion(settings.getVersion());
        info.setOtherOptions(settings.getOtherOptions());
        info.setLogId(settings.getLogId());
        info.setLogLevel(settings.getLogLevel());
        // Uses the authorization-header request options, separate from the access-token options
        // used in getAccessToken.
        info.setRequestOptions(settings.getAuthorizationHeaderOptions());

        applyProxySettings(info, settings);

        // A failure setting post data is rethrown as an OAuthSettingsException.
        try {
            info.setPostData(settings.getPostData());
        } catch (Exception ex) {
            throw new OAuthSettingsException(ex);
        }

        info.setToken(settings.getToken());
        info.setTokenSecret(settings.getTokenSecret());

        return info.buildAuthorizationHeader(httpMethod, url);
    }

    /**
     * Adds each settings param to the client as a name/value pair; a null or empty table adds
     * nothing. Keys and values are cast to String, so any other type throws ClassCastException.
     */
    private static void applyExtraParams(OAuthSettings settings, OAuthClient info) throws ApiException {
        Hashtable extras = settings.getParams();
        if (extras != null) {
            if (extras.size() > 0) {
                Enumeration eParams = extras.keys();
                while (eParams.hasMoreElements()) {
                    String key = (String) eParams.nextElement();
                    info.addParam(key, (String) extras.get(key));
                }
            }
        }
    }

    /**
     * Builds the provider's authorization URL. For OAuth 1.0 it first fetches a request token,
     * which it stores on the settings for the later exchange in getAccessToken.
     */
    public static String getSignedUrl(OAuthSettings settings, ResponseContext context, boolean internalCall) throws ApiException {
        String result = EMPTY;
        boolean errorOccurred = false;
        OAuthClient info = new OAuthClient(context);

        // An empty version is treated as "1.0", so both the client and the branch below see that
        // value.
        String oAuthVersion = StringUtils.defaultIfEmpty(settings.getVersion(), "1.0");
        info.setVersion(oAuthVersion);

        // A dedicated authorization callback URL, when set, wins over the general callback URL.
        if (!StringUtils.isNullOrEmpty(settings.getAuthorizationCallbackUrl())) {
            info.setCallbackUrl(settings.getAuthorizationCallbackUrl());
        } else {
            info.setCallbackUrl(settings.getCallbackUrl());
        }

        info.setClientId(settings.getClientId());
        info.setClientSecret(settings.getClientSecret());
        info.setOtherOptions(settings.getOtherOptions());
        info.setLogId(settings.getLogId());
        info.setLogLevel(settings.getLogLevel());
        info.setCodeVerifier(settings.getCodeVerifier());
        info.setCodeChallengeMethod(settings.getCodeChallengeMethod());
        info.setCodeChallenge(settings.getCodeChallenge());
        info.setState(settings.getState());
        applyProxySettings(info, settings);

        // OAuth 1.0
        if (oAuthVersion.equals("1.0")) {
            // Only 1.0 uses the sign method and the request-token round trip.
            info.setSignMethod(settings.getSignMethod());
            applyExtraParams(settings, info);
            try {
                // The flag is true while fetchRequestToken runs and false only if it returns, so
                // the finally block can tell whether it threw.
                errorOccurred = true;
                info.fetchRequestToken(settings.getRequestTokenUrl());
                errorOccurred = false;
                if (internalCall == false) {
                    if (context != null) {
                        context.put("token", info.getToken());
                        context.put("token_secret", info.getTokenSecret());
                    }
                }
                settings.setToken(info.getToken());
                settings.setTokenSecret(info.getTokenSecret());
            } finally {
                // Runs on success and failure alike, so the last response and returned params are
                // kept even when the fetch throws.
                settings.setLastResponse(info.getLastResponse());

                // just in case we have an error, we want to capture the returned 
                // properties...
                if (context != null) {
                    Hashtable params = new Hashtable();

                    // oauth_token and oauth_token_secret are skipped case-insensitively, and the
                    // rest are stored as "param:" plus the name in its original case. Internal
                    // calls collect them into a new table that replaces the settings params; other
                    // calls write them to the context.
                    for (int i = 0; i < info.getParamCount(); i++) {
                        String paramName = info.getParamName(i).toLowerCase();
                        if (!paramName.equals("oauth_token")&& !paramName.equals("oauth_token_secret")) {
                            if (internalCall == true) {
                                params.put("param:" + info.getParamName(i), info.getParamValue(i));
                            } else {
                                context.put("param:" + info.getParamName(i), info.getParamValue(i));
                            }
                        }
                    }

                    if (internalCall == true) {
                        settings.setParams(params);
                    } else {
                        // Only non-internal calls get an ERROR status, and only when the fetch
                        // threw.
                        if (errorOccurred) {
                            context.putStatus("ERROR", EMPTY);
                        }
                    }
                }
            }

            // OAuth 2.0
        } else if (oAuthVersion.equals("2.0")) {
            // For 2.0 there is no request token; only the grant type, defaulting to empty, and the
            // extra params are added.
            info.setGrantType(StringUtils.defaultIfEmpty(settings.getGrantType(), EMPTY));

            applyExtraParams(settings, info);
        }

        // Built for every version; a version other than "1.0" or "2.0" skips both branches and
        // reaches this line without a sign method or extra params.
        result = info.buildAuthorizationUrl(settings.getAuthorizationUrl(),
            settings.getScope());

        // Only non-internal calls publish the URL under "url" and flush the context.
        if (internalCall == false) {
            if (context != null) {
                context.put("url", result);
                context.flush();
            }
        }

        return result;
    }

    /**
     * A "password" grant, matched case-insensitively, takes priority over requestMode: grant
     * "Password" with REQUEST_MODE_BROWSER still runs the password flow. getGrantType must be
     * non-null.
     */
    public static void authorize(OAuthSettings settings, ResponseContext context, boolean internalCall, int requestMode)
            throws ApiException {
        if (settings.getGrantType().toLowerCase().equals("password")) {
            // Username & Password Oauth
            authorizeWithPassword(settings, context, internalCall);
        } else if (requestMode == REQUEST_MODE_BROWSER) {
            authorizeWithBrowser(settings, context, internalCall);
        } else {
            requestTokenDirect(settings, context, internalCall);
        }
    }

    /**
     * Exchanges the verifier or refresh token for an access token and stores the token and secret
     * on settings, plus the context for non-internal calls.
     */
    public static void getAccessToken(OAuthSettings settings, ResponseContext context, boolean internalCall) throws ApiException {
        boolean errorOccurred = false;
        OAuthClient info = new OAuthClient(context);

        String oAuthVersion = StringUtils.defaultIfEmpty(settings.getVersion(), "1.0");
        info.setVersion(oAuthVersion);

        info.setCallbackUrl(settings.getCallbackUrl());
        info.setClientId(settings.getClientId());
        info.setClientSecret(settings.getClientSecret());
        info.setOtherOptions(settings.getOtherOptions());
        info.setLogId(settings.getLogId());
        info.setLogLevel(settings.getLogLevel());
        // Uses the access-token request options, separate from the authorization-header options.
        info.setRequestOptions(settings.getAccessTokenOptions());

        applyProxySettings(info, settings);

        if (oAuthVersion.equals("1.0")) {
            // For 1.0, the request token and secret saved by getSignedUrl are sent so the exchange
            // can be signed with them.
            info.setToken(settings.getToken());
            info.setTokenSecret(settings.getTokenSecret());
            info.setSignMethod(settings.getSignMethod());
        } else if (oAuthVersion.equals("2.0")) {
            // For 2.0, an enabled assertion takes the place of the grant type; the grant type is
            // set only when assertions are off.
            info.setUseAssertion(settings.isAssertionEnabled());

            if (settings.isAssertionEnabled() == true) {
                info.setAssertion(AssertionBuilder.build(settings));
            } else {
                info.setGrantType(StringUtils.defaultIfEmpty(settings.getGrantType(), EMPTY));
            }
        }

        applyExtraParams(settings, info);

        String postData = settings.getPostData();

        // Non-empty post data forces the form-urlencoded content type, overriding any earlier one.
        if (!StringUtils.isNullOrEmpty(postData)) {
            info.setPostData(postData);
            info.setContentType("application/x-www-form-urlencoded");
        }

        try {
            // Set before the request and cleared only after requestAccessToken returns, so the
            // finally block can detect a thrown request.
            errorOccurred = true;

            String options = settings.getOtherOptions();

            boolean shouldEncryptSecret = false;
            boolean useBasicAuthToGetToken = false;

            // The options string is compared as a whole, so at most one flag is set:
            // "useBasicAuthToGetToken" sets only basic auth, and a string holding both names sets
            // neither.
            if (!StringUtils.isNullOrEmpty(options)) {
                if (options.equals("shouldEncryptSecret")) {
                    shouldEncryptSecret = true;
                }
                if (options.equals("useBasicAuthToGetToken")) {
                    useBasicAuthToGetToken = true;
                }
            }

            info.setCodeVerifier(settings.getCodeVerifier());
            info.setCodeChallengeMethod(settings.getCodeChallengeMethod());
            info.setCodeChallenge(settings.getCodeChallenge());
            info.setState(settings.getState());
            // The verifier and refresh token are both passed, along with the PKCE verifier,
            // challenge, method and state set just above.
            info.requestAccessToken(settings.getAccessTokenUrl(), settings.getVerifier(), settings.getRefreshToken(),
                shouldEncryptSecret, useBasicAuthToGetToken);
            errorOccurred = false;
            settings.setToken(info.getToken());
            settings.setTokenSecret(info.getTokenSecret());

            if (internalCall == false) {
                if (context != null) {
                    context.put("token", info.getToken());
                    context.put("token_secret", info.getTokenSecret());
                }
            }
        } finally {
            // Runs even if the request throws, keeping the last response and returned params.
            settings.setLastResponse(info.getLastResponse());

            // just in case we have an error, we want to capture the returned 
            // properties...
            if (context != null) {
                for (int i = 0; i < info.getParamCount(); i++) {
                    String paramName = info.getParamName(i).toLowerCase();
                    // access_token is also skipped here, on top of the two 1.0 token names.
                    if (!paramName.equals("oauth_token") && !paramName.equals("oauth_token_secret")
                        && !paramName.equals("access_token")) {
                        if (internalCall == true) {
                            // Internal calls add to the existing settings table, so getParams must
                            // be non-null. Names are stored without the "param:" prefix, unlike
                            // the internal branch of getSignedUrl.
                            settings.getParams().put(info.getParamName(i), info.getParamValue(i));
                        } else {
                            context.put("param:" + info.getParamName(i), info.getParamValue(i));
                        }
                    }
                }
                // Internal calls never get the ERROR status; the exception alone reports the
                // failure.
                if (errorOccurred && internalCall == false) {
                    context.putStatus("ERROR", EMPTY);
                }
            }
        }

        // Reached only when no exception was thrown, so a failed request leaves the context
        // unflushed.
        if (internalCall == false) {
            if (context != null) {
                context.flush();
            }
        }
    }

    /**
     * Returns a fixed HTML page with header and body inserted verbatim with no escaping, so
     * callers pass markup such as <br> directly.
     */
    private static String buildStatusPage(String header, String body) {
        final String TAB = "\t";
        final String SINGLEQUOTE = "'";
        StringBuilder pageBuilder = new StringBuilder();

        pageBuilder.append("<html>").append("\n");
        pageBuilder.append("<head>").append("\n");
        pageBuilder.append(TAB).append("<title>OAuth status</title>").append("\n");
        pageBuilder.append("</head>").append("\n");
        pageBuilder.append("\n");
		pageBuilder.append("<body style='margin: 0px; padding: 0px;'>").append("\n");
        pageBuilder.append("  <table style="
        		+ "\n  "
        		+ SINGLEQUOTE + "background-image: background-repeat: repeat-x; height:100%;" + SINGLEQUOTE 
        		+ " bgcolor=\"whitesmoke\"  width=\"100%\" summary=''>").append("\n");
        pageBuilder.append("    <tr>").append("\n");
        pageBuilder.append("      <td align='center' valign=top>").append("\n");
        pageBuilder.append(TAB).append(TAB).append("<br><br>").append("\n");
        pageBuilder.append("        <table width='700' border='0' cellpadding='0' cellspacing='0' style=");
        pageBuilder.append("\n        ").append(SINGLEQUOTE).append("border:1px solid gainsboro;")
            .append(SINGLEQUOTE).append(" summary=''>").append("\n");
        pageBuilder.append("          <tr>").append("\n");
        pageBuilder.append("            <td valign='top' align='center' colspan=\"3\" bgcolor=\"white\">").append("\n");
        pageBuilder.append("              <table width='100%' border='0' cellspacing='0' cellpadding='0' "
        		+ "summary='' style='height:62px;'>").append("\n");
        pageBuilder.append("                <tr>").append("\n");
        pageBuilder.append("                  <td align='left' valign='middle' bgcolor='#FFFFFF' style=");
        pageBuilder.append("\n                  "
        		+ SINGLEQUOTE + "color: #e3e3e3; font-family: Helvetica, sans-serif; font-size: 12px; letter-spacing: 0px; padding-left: 20px;"
        		+ SINGLEQUOTE + ">").append("\n                  ").append("</td>").append("\n");

        
        // Right-hand cell of the top bar holds a linked inline SVG logo; the path data is fixed
        // drawing content.
        pageBuilder.append("\n                  <td align='right' valign='middle' bgcolor='#FFFFFF' style=")
        .append("\n                  \"color: #00A0FF; font-family: 'Segoe UI', Helvetica, Verdana, sans-serif!important; ")
        .append("\n\t\t\t\t  height:62px;\">")
        .append("\n                  <a href='http://www.acme.example' style='color: #3185c4;text-decoration: none;' target=")
        .append("\n                  \"_blank\">")
        .append("\n\t\t\t\t  ")
        .append("\n\t\t\t\t  <svg  version=\"1.0\" id=\"Layer_1\" xmlns=\"&ns_svg;\" xmlns:xlink=\"&ns_xlink;\" width=\"99\" height=\"22\" viewBox=\"0 0 1669 388\"")
        .append("\n\t\t\t\t\t\t overflow=\"visible\" enable-background=\"new 0 0 1669 388\" xml:space=\"preserve\">")
        .append("\n\t\t\t\t\t<path fill=\"#00A0FF\" d=\"M678.072,388h-220.49c-81.002,0-114.06-68.506-116.481-114.54c-0.037-0.654-0.101-1.329-0.101-1.987V196.59")
        .append("\n\t\t\t\t\t\tc0-39.92,16.847-64.448,30.937-77.818C404.174,88.188,449.038,88,458.301,88h109.125l73.204,75H457.582")
        .append("\n\t\t\t\t\t\tc-0.658,0-1.312,0.138-1.966,0.101c-5.16-0.049-23.083,1.41-32.24,10.287c-1.828,1.767-7.376,7.231-7.376,23.202v73.571")
        .append("\n\t\t\t\t\t\tc1,13.202,7.459,42.839,41.582,42.839H641V0h75v350.517C716,371.196,698.751,388,678.072,388\"/>")
        .append("\n\t\t\t\t\t<path fill=\"#00A0FF\" d=\"M1039.329,388H856.281c-81.002,0-113.909-68.506-116.332-114.54c-0.036-0.654,0.05-1.329,0.05-1.987V196.59")
        .append("\n\t\t\t\t\t\tc0-39.92,16.697-64.448,30.786-77.818C803.019,88.188,847.704,88,857,88h219.771c20.68,0,37.229,17.187,37.229,37.866V388h-75V163")
        .append("\n\t\t\t\t\t\tH856.281c-0.659,0-1.313,0.138-1.968,0.101c-5.216-0.049-22.936,1.41-32.089,10.287c-1.828,1.767-7.225,7.231-7.225,23.202v73.571")
        .append("\n\t\t\t\t\t\tc1,13.202,7.158,42.839,41.281,42.839h106.844L1039.329,388z\"/>")
        .append("\n\t\t\t\t\t<path fill=\"#00A0FF\" d=\"M1594.037,388h-183.048c-81.002,0-113.764-68.506-116.186-114.54c-0.035-0.654,0.196-1.329,0.196-1.987")
        .append("\n\t\t\t\t\t\tV196.59c0-39.92,16.551-64.448,30.64-77.818C1357.869,88.196,1402.376,88,1411.712,88h219.768c20.679,0,37.521,17.187,37.521,37.866")
        .append("\n\t\t\t\t\t\tV388h-75V163h-183.011c-0.659,0-1.317,0.138-1.967,0.101c-5.347-0.081-23.286,1.414-32.443,10.287")
        .append("\n\t\t\t\t\t\tc-1.828,1.767-7.579,7.231-7.579,23.202v73.571c1,13.202,7.87,42.839,41.989,42.839h107.844L1594.037,388z\"/>")
        .append("\n\t\t\t\t\t<path fill=\"#00A0FF\" d=\"M1256,313h-10.021c-16.944,0-22.338-7.679-24.134-9.526c-7.889-8.134-9.175-25.602-9.053-29.925")
        .append("\n\t\t\t\t\t\tc0.037-0.691,0.208-1.385,0.208-2.076V127h53V53h-53V0h-75v270.75c0,9.152,0.009,53.107,29.288,84.057")
        .append("\n\t\t\t\t\t\tc13.416,14.183,37.886,33.193,78.69,33.193H1331L1256,313z\"/>")
        .append("\n\t\t\t\t\t<path fill=\"#333332\" d=\"M373.417,388H116.485C35.483,388,2.474,319.495,0.053,273.46C0.016,272.806,0,272.131,0,271.473V196.59")
        .append("\n\t\t\t\t\t\tc0-39.92,16.799-64.448,30.888-77.818C63.122,88.188,107.889,88,117.208,88h254.209l-75.204,75H116.485")
        .append("\n\t\t\t\t\t\tc-0.658,0-1.312,0.138-1.966,0.101c-5.2-0.049-23.034,1.414-32.191,10.287C80.499,175.155,75,180.619,75,196.59v73.571")
        .append("\n\t\t\t\t\t\tC76,283.364,82.363,313,116.485,313h179.728L373.417,388z\"/>")
        .append("\n\t\t\t\t\t<polygon fill=\"#00A0FF\" points=\"221.288,238.192 296,313.075 296,238.192 296,162.8 \"/>")
        .append("\n\t\t\t\t\t</svg>")
        .append("\n\t\t\t\t  ")
        .append("\n\t\t\t\t\t</a>&nbsp;&nbsp;&nbsp;")
        .append("\n\t\t\t\t  ")
        .append("\n\t\t\t\t  </td>").append("\n");

        pageBuilder.append("                </tr>").append("\n");
        pageBuilder.append("              </table>").append("\n");
        pageBuilder.append("            </td>").append("\n");
        pageBuilder.append("          </tr>").append("\n");
        pageBuilder.append("\n");
        pageBuilder.append("          <tr>").append("\n");
        pageBuilder.append("            <td valign='top' align='center' style=").append("\n");
        pageBuilder.append("            ").append(SINGLEQUOTE)
            .append("border-top:1px solid gainsboro; padding:0px;").append(SINGLEQUOTE).append(" bgcolor=\"white\">")
            .append("\n");
        pageBuilder.append("\n");

        pageBuilder.append("\n");
        pageBuilder.append("\n"+"<table style='background-color:#00A0FF; border-top: solid 1px gainsboro; border-bottom: solid 1px gainsboro; width:100%;'>");
        pageBuilder.append("\n"+"<tr>");
        pageBuilder.append("\n"+"	<td width=10%></td>");
        pageBuilder.append("\n"+"	<td width=80%>");
        pageBuilder.append("\n"+"	<center>");
        pageBuilder.append("\n"+"	<br><br>");
        pageBuilder.append("\n"+"	<p style=\"padding: 0px; margin: 0px; color:white; font-size: 28px; letter-spacing: -0px; font-family: 'Segoe UI', Helvetica, Verdana, sans-serif!important; \">");
        pageBuilder.append("\n"+"       ");

        // The title text lands inside the large white paragraph of the coloured band.
        pageBuilder.append(header).append("\n").append("\t</p>\n");

        pageBuilder.append("\t<div style='border-bottom:1px solid black;margin:10px 0;'></div>\n");
        pageBuilder.append("\t<br>\n");
        pageBuilder.append("\t<p style=\"font-size: 16px; line-height:1.5em; margin-bottom:1em; font-family: 'Segoe UI', Helvetica, Verdana, sans-serif!important; color:white;\">\n");
        // The body text goes into the smaller paragraph below the divider.
        pageBuilder.append("\t\t").append(body).append("\n");
        pageBuilder.append("\t</p>\n");
        pageBuilder.append("\t<br>\t\t\t\n");

        pageBuilder.append("\t</center>\n");
        pageBuilder.append("\t<br><br><br>\n");
        pageBuilder.append("\t</td>\t\n");
        pageBuilder.append("\t<td width=10%></td>\n");
        pageBuilder.append("</tr>\n");
        pageBuilder.append("</table>\n");

        pageBuilder.append("</td>").append("\n");
        pageBuilder.append("          </tr>").append("\n");
        pageBuilder.append("        </table>").append("\n");
        pageBuilder.append("\n");
        pageBuilder.append("        <table width=\"670\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" summary=''>")
            .append("\n");
        pageBuilder.append("          <tr>").append("\n");
        pageBuilder.append("            <td width=\"615\" height=\"5\" style='padding-top:10px;'><span style=")
            .append("\n");
        pageBuilder
            .append("            \"font-family: 'Segoe UI', Arial, Verdana, Tahoma; font-size: 16px; color: black; line-height: 18px; font-size: 7pt;\">")
            .append("\n");
        pageBuilder.append("            Copyright &copy; 2017 Acme Corp.</span><br />").append("\n");
        pageBuilder.append("            <br />").append("\n");
        pageBuilder.append("            <br />").append("\n");
        pageBuilder.append("            <br />").append("\n");
        pageBuilder.append("            <br />").append("\n");
        pageBuilder.append("            <br />").append("\n");
        pageBuilder.append("            <br />").append("\n");
        pageBuilder.append("            <br />").append("\n");
        pageBuilder.append("            <br /></td>").append("\n");
        pageBuilder.append("          </tr>").append("\n");
        pageBuilder.append("        </table>").append("\n");
        pageBuilder.append("      </td>").append("\n");
        pageBuilder.append("    </tr>").append("\n");
        pageBuilder.append("  </table>").append("\n");
        pageBuilder.append("</body>").append("\n");
        pageBuilder.append("</html>").append("\n");
        pageBuilder.append("");

        return pageBuilder.toString();
    }
}
