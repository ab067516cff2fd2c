package LorvaNia;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The OAuth settings of a connection, read from its properties (names as the driver's, any case),
 * and what InitiateOAuth and the OAuth procedures do with them. Tokens are kept in the
 * OAuthSettingsLocation file, read and written back through IniDocument.
 */
public class OAuthSettings {
    /** The keys kept in the OAuthSettingsLocation file. */
    static final String ACCESS_TOKEN = "OAuthAccessToken";
    static final String REFRESH_TOKEN = "OAuthRefreshToken";
    static final String EXPIRES_IN = "OAuthExpiresIn";
    static final String TOKEN_TIMESTAMP = "OAuthTokenTimestamp";
    /** A saved token counts as expired this many seconds before its end. */
    static final int EXPIRY_MARGIN = 60;

    private final Function<String, String> properties;
    private final ResponseContext context = new ResponseContext();
    private Hashtable params = new Hashtable();
    private String callbackUrl;
    private String verifier = "";
    private String scope = "";
    private String grantType = "code";
    private String token;
    private String tokenSecret = "";
    private String refreshToken;
    private int expiresIn = -1;
    private String lastResponse = "";

    /** properties gives a connection property by name, e.g. the connection's getProperty. */
    public OAuthSettings(Function<String, String> properties) {
        this.properties = properties;
        callbackUrl = get("CallbackURL");
        token = get("OAuthAccessToken");
        refreshToken = get("OAuthRefreshToken");
    }

    private String get(String name) {
        return StringUtils.valueOrDefault(properties.apply(name), "");
    }

    public String getClientId() { return get("OAuthClientId"); }
    public String getClientSecret() { return get("OAuthClientSecret"); }
    public String getUser() { return get("User"); }
    public String getPassword() { return get("Password"); }
    public String getWebBrowser() { return get("WebBrowser"); }
    public String getLogId() { return get("Logfile"); }
    public int getLogLevel() { return StringUtils.toInt(get("Verbosity"), 1); }
    public String getRecordToFile() { return get("RecordToFile"); }
    public String getSslCert() { return get("SSLServerCert"); }
    public String getFirewallServer() { return get("FirewallServer"); }
    public String getFirewallType() { return get("FirewallType"); }
    public String getFirewallUser() { return get("FirewallUser"); }
    public String getFirewallPassword() { return get("FirewallPassword"); }
    public String getFirewallPort() { return get("FirewallPort"); }
    public String getProxyAuto() { return get("ProxyAutoDetect"); }
    public String getProxyAuthScheme() { return get("ProxyAuthScheme"); }
    public String getProxySslType() { return get("ProxySSLType"); }
    public String getProxyServer() { return get("ProxyServer"); }
    public String getProxyUser() { return get("ProxyUser"); }
    public String getProxyPassword() { return get("ProxyPassword"); }
    public String getProxyPort() { return get("ProxyPort"); }

    /** Seconds to wait for the browser's callback; Timeout 0 waits without end. */
    public int getTimeout() {
        int timeout = StringUtils.toInt(get("Timeout"), 60);
        return timeout > 0 ? timeout : Integer.MAX_VALUE / 1000;
    }

    /** Box's authorize page and token endpoint, moved by HttpRequest's box.host property. */
    public String getAuthorizationUrl() { return HttpRequest.resolveUrl("https://account.box.com/api/oauth2/authorize"); }
    public String getAccessTokenUrl() { return HttpRequest.resolveUrl("https://api.box.com/oauth2/token"); }
    public String getRequestTokenUrl() { return ""; }
    public String getVersion() { return "2.0"; }
    public String getSuccessTitle() { return "Authorization Successful"; }
    public String getFailureTitle() { return "Authorization Failed"; }
    public String getSignMethod() { return ""; }
    public String getContentType() { return ""; }
    public String getOtherOptions() { return ""; }
    public String getPostData() { return ""; }
    public String getAuthorizationHeaderOptions() { return ""; }
    public String getAccessTokenOptions() { return ""; }
    public String getAuthorizationCallbackUrl() { return ""; }
    public String getCodeVerifier() { return ""; }
    public String getCodeChallengeMethod() { return ""; }
    public String getCodeChallenge() { return ""; }
    public String getState() { return ""; }
    public boolean isAssertionEnabled() { return false; }
    public ResponseContext getResponseContext() { return context; }

    public String getCallbackUrl() { return callbackUrl; }
    public void setCallbackUrl(String callbackUrl) { this.callbackUrl = callbackUrl; }
    public String getVerifier() { return verifier; }
    public void setVerifier(String verifier) { this.verifier = verifier; }
    public String getScope() { return scope; }
    public String getPasswordGrantScope() { return scope; }
    public String getGrantType() { return grantType; }
    public Hashtable getParams() { return params; }
    public void setParams(Hashtable params) { this.params = params; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getTokenSecret() { return tokenSecret; }
    public void setTokenSecret(String tokenSecret) { this.tokenSecret = tokenSecret; }
    public String getRefreshToken() { return refreshToken; }
    public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
    public void setExpiresIn(int expiresIn) { this.expiresIn = expiresIn; }
    public void setLastResponse(String lastResponse) { this.lastResponse = lastResponse; }

    /**
     * InitiateOAuth on connect; gives the access token the connection uses. OFF: OAuthAccessToken
     * as given. REFRESH: refreshes with OAuthRefreshToken, else the saved one. GETANDREFRESH: the
     * saved token while it lasts, then a refresh with the saved refresh token, and the browser
     * flow when there is none or the refresh is refused. What REFRESH and GETANDREFRESH get is
     * saved in the OAuthSettingsLocation file.
     */
    public String initiate() throws ApiException {
        String mode = get("InitiateOAuth").toUpperCase();
        if (mode.equals("") || mode.equals("OFF")) {
            return token;
        }
        if (!mode.equals("REFRESH") && !mode.equals("GETANDREFRESH")) {
            throw new OAuthSettingsException("InitiateOAuth must be OFF, GETANDREFRESH or REFRESH, not '" + mode + "'.");
        }
        IniDocument doc = load();
        String savedRefresh = StringUtils.valueOrDefault(doc.getValue(REFRESH_TOKEN), "");
        if (mode.equals("REFRESH")) {
            String refresh = StringUtils.defaultIfEmpty(refreshToken, savedRefresh);
            if (StringUtils.isEmpty(refresh)) {
                throw new OAuthSettingsException("InitiateOAuth=REFRESH needs OAuthRefreshToken or a refresh token saved in the OAuthSettingsLocation file.");
            }
            refresh(refresh);
        } else {
            String saved = doc.getValue(ACCESS_TOKEN);
            if (!StringUtils.isEmpty(saved) && !isExpired(doc, System.currentTimeMillis())) {
                return saved;
            }
            String refresh = StringUtils.defaultIfEmpty(savedRefresh, refreshToken);
            boolean refreshed = false;
            if (!StringUtils.isEmpty(refresh)) {
                try {
                    refresh(refresh);
                    refreshed = true;
                } catch (ApiException ex) {
                    // a used or revoked refresh token: the user authorizes again
                }
            }
            if (!refreshed) {
                authorizeInBrowser();
            }
        }
        doc.setValue(ACCESS_TOKEN, token);
        doc.setValue(REFRESH_TOKEN, refreshToken);
        doc.setValue(EXPIRES_IN, String.valueOf(expiresIn));
        doc.setValue(TOKEN_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        save(doc);
        return token;
    }

    /**
     * Whether the token saved in doc has run out at time now (ms): its expiry counts from when it
     * was saved, less EXPIRY_MARGIN; an ExpiresIn of -1 (or none) never runs out.
     */
    static boolean isExpired(IniDocument doc, long now) {
        int seconds = StringUtils.toInt(doc.getValue(EXPIRES_IN), -1);
        long saved = (long) StringUtils.toDouble(doc.getValue(TOKEN_TIMESTAMP), 0);
        return seconds >= 0 && now >= saved + (seconds - EXPIRY_MARGIN) * 1000L;
    }

    /** GetOAuthAuthorizationURL. */
    public String buildAuthorizationUrl(String callbackUrl, String scope, String grantType) throws ApiException {
        this.callbackUrl = StringUtils.defaultIfEmpty(callbackUrl, "http://localhost:33333");
        this.scope = StringUtils.valueOrDefault(scope, "");
        this.grantType = StringUtils.defaultIfEmpty(grantType, "code");
        return OAuthUtils.getSignedUrl(this, context, true);
    }

    /**
     * GetOAuthAccessToken. WEB mode exchanges the verifier; APP mode does too when one is given,
     * else it runs the browser flow on the local callback server.
     */
    public Map<String, String> getAccessToken(String authMode, String callbackUrl, String scope, String verifier)
            throws ApiException {
        this.scope = StringUtils.valueOrDefault(scope, "");
        if (!StringUtils.isEmpty(callbackUrl)) {
            this.callbackUrl = callbackUrl;
        }
        refreshToken = "";
        if (!StringUtils.isEmpty(verifier)) {
            this.verifier = verifier;
            params = new Hashtable();
            OAuthUtils.getAccessToken(this, context, true);
            readTokenParams();
        } else if (StringUtils.defaultIfEmpty(authMode, "WEB").equalsIgnoreCase("APP")) {
            authorizeInBrowser();
        } else {
            throw new OAuthSettingsException("The Verifier is required in WEB mode; get it from the callback of the URL that GetOAuthAuthorizationURL gives.");
        }
        return tokens();
    }

    /** RefreshOAuthAccessToken. */
    public Map<String, String> refreshAccessToken(String refreshToken) throws ApiException {
        refresh(refreshToken);
        return tokens();
    }

    private Map<String, String> tokens() {
        Map<String, String> outputs = new LinkedHashMap<String, String>();
        outputs.put("OAuthAccessToken", token);
        outputs.put("OAuthRefreshToken", refreshToken);
        outputs.put("ExpiresIn", String.valueOf(expiresIn));
        return outputs;
    }

    private void refresh(String refresh) throws ApiException {
        refreshToken = refresh;
        verifier = "";
        params = new Hashtable();
        OAuthUtils.getAccessToken(this, context, true);
        readTokenParams();
    }

    private void authorizeInBrowser() throws ApiException {
        refreshToken = "";
        verifier = "";
        OAuthUtils.authorize(this, context, true, OAuthUtils.REQUEST_MODE_BROWSER);
        readTokenParams();
    }

    /** The refresh token and lifetime that the token endpoint gave beside the access token. */
    private void readTokenParams() {
        if (params.containsKey("refresh_token")) {
            refreshToken = (String) params.get("refresh_token");
        }
        expiresIn = StringUtils.toInt((String) params.get("expires_in"), -1);
    }

    /** OAuthSettingsLocation with %VAR% taken from the environment (APPDATA from user.home when unset). */
    File getLocation() {
        String path = get("OAuthSettingsLocation");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("%([^%]+)%").matcher(path);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = System.getenv(m.group(1));
            if (value == null && m.group(1).equalsIgnoreCase("APPDATA")) {
                value = System.getProperty("user.home");
            }
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return new File(File.separatorChar == '/' ? sb.toString().replace('\\', '/') : sb.toString());
    }

    IniDocument load() throws ApiException {
        IniDocument doc = new IniDocument(null);
        File file = getLocation();
        try {
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    doc.parseLine(line);
                }
            }
        } catch (Exception ex) {
            throw new OAuthSettingsException(ex);
        }
        return doc;
    }

    void save(IniDocument doc) throws ApiException {
        File file = getLocation();
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            Files.write(file.toPath(), doc.serialize().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new OAuthSettingsException(ex);
        }
    }
}
