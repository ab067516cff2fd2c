/*
 * Collects the settings through its setters, then runs one OAuth flow against them:
 * buildAuthorizationUrl makes the page URL, and requestAccessToken, requestPasswordToken and
 * fetchRequestToken build a form or signed header and hand it to post. post sends it through
 * HttpRequest with config as its settings, fills responseParams from the reply, and then each
 * caller copies the token fields out of it. For 1.0 the order is fetchRequestToken, then
 * buildAuthorizationUrl (which names that request token), then requestAccessToken with the
 * verifier; for 2.0 it is buildAuthorizationUrl, then requestAccessToken. token and tokenSecret
 * are shared by the signing code and all three token calls.
 */
package LorvaNia;

import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The OAuth client: builds the authorize URL and makes the token endpoint calls (through
 * HttpRequest, which takes the config values as its settings); the replies' parameters are kept
 * in order.
 */
public class OAuthClient {
    /**
     * The settings given to every HttpRequest that post makes; record also reads its
     * "recordtofile" key.
     */
    private final JsonObject config = new JsonObject();
    /**
     * Filled by addParam in call order, duplicates kept; appended to the 2.0 authorize URL and to
     * every token form.
     */
    private final Vector<ResponseParameter> extraParams = new Vector<ResponseParameter>();
    /**
     * Cleared at the start of each post, so it only ever holds the last reply's parameters.
     */
    private final Vector<ResponseParameter> responseParams = new Vector<ResponseParameter>();
    /**
     * Only the exact value "1.0" takes the 1.0 paths; any other value, such as "2.0", takes the
     * 2.0 paths.
     */
    private String version = "1.0";
    private String clientId = "";
    private String clientSecret = "";
    private String signMethod = "";
    private String callbackUrl = "";
    private String contentType = "";
    private String logId = "";
    /**
     * log writes only when this is 3 or more.
     */
    private int logLevel;
    private String requestOptions = "";
    private String postData = "";
    private String token = "";
    private String tokenSecret = "";
    private String grantType = "";
    private boolean useAssertion;
    private String assertion = "";
    private String codeVerifier = "";
    private String codeChallengeMethod = "";
    private String codeChallenge = "";
    private String state = "";
    /**
     * The raw body of the last post, kept even when that post then throws for an error status.
     */
    private String lastResponse = "";

    /**
     * The context is not kept.
     */
    public OAuthClient(ResponseContext context) {
    }

    /**
     * Kept under the connection setting's name (proxy_server as ProxyServer, proxy_auto as
     * ProxyAutoDetect, SSLCert as SSLServerCert): these are the settings HttpRequest is given.
     */
    public void setConfigValue(String name, String value) {
        // "proxy_auto" and "SSLCert" are renamed outright; any other name only loses its
        // underscores, e.g. "firewall_port" becomes "firewallport".
        name = name.equals("proxy_auto") ? "ProxyAutoDetect" : name.equals("SSLCert") ? "SSLServerCert" : name.replace("_", "");
        // A null value is stored as "".
        config.setString(name, StringUtils.valueOrDefault(value, ""));
    }

    public void setVersion(String version) { this.version = version; }
    public void setClientId(String clientId) { this.clientId = StringUtils.valueOrDefault(clientId, ""); }
    public void setClientSecret(String clientSecret) { this.clientSecret = StringUtils.valueOrDefault(clientSecret, ""); }
    public void setSignMethod(String signMethod) { this.signMethod = StringUtils.valueOrDefault(signMethod, ""); }
    public void setCallbackUrl(String callbackUrl) { this.callbackUrl = StringUtils.valueOrDefault(callbackUrl, ""); }
    public void setContentType(String contentType) { this.contentType = StringUtils.valueOrDefault(contentType, ""); }
    /** The options are read by OAuthUtils; the client needs none of them. */
    public void setOtherOptions(String options) { }
    public void setLogId(String logId) { this.logId = StringUtils.valueOrDefault(logId, ""); }
    public void setLogLevel(int logLevel) { this.logLevel = logLevel; }
    /** Extra request headers, one "Name: value" a line. */
    public void setRequestOptions(String options) { requestOptions = StringUtils.valueOrDefault(options, ""); }
    /** Form text (already encoded) sent with the token request. */
    public void setPostData(String postData) { this.postData = StringUtils.valueOrDefault(postData, ""); }
    public void setToken(String token) { this.token = StringUtils.valueOrDefault(token, ""); }
    public void setTokenSecret(String tokenSecret) { this.tokenSecret = StringUtils.valueOrDefault(tokenSecret, ""); }
    public void setGrantType(String grantType) { this.grantType = StringUtils.valueOrDefault(grantType, ""); }
    public void setUseAssertion(boolean useAssertion) { this.useAssertion = useAssertion; }
    public void setAssertion(String assertion) { this.assertion = assertion; }
    public void setCodeVerifier(String codeVerifier) { this.codeVerifier = StringUtils.valueOrDefault(codeVerifier, ""); }
    public void setCodeChallengeMethod(String method) { codeChallengeMethod = StringUtils.valueOrDefault(method, ""); }
    public void setCodeChallenge(String codeChallenge) { this.codeChallenge = StringUtils.valueOrDefault(codeChallenge, ""); }
    public void setState(String state) { this.state = StringUtils.valueOrDefault(state, ""); }

    public void addParam(String name, String value) {
        extraParams.add(new ResponseParameter(name, value));
    }

    public String getToken() { return token; }
    public String getTokenSecret() { return tokenSecret; }
    public String getLastResponse() { return lastResponse; }
    public Vector<ResponseParameter> getResponseParams() { return responseParams; }
    public int getParamCount() { return responseParams.size(); }
    public String getParamName(int i) { return responseParams.get(i).getName(); }
    public String getParamValue(int i) { return responseParams.get(i).getValue(); }

    /** For 2.0 the authorize page URL; for 1.0 the request token's authorize URL. */
    public String buildAuthorizationUrl(String url, String scope) throws ApiException {
        // Picks the separator from the URL: ".../authorize" gets "?", while ".../authorize?x=1"
        // gets "&".
        StringBuilder sb = new StringBuilder(url).append(url.indexOf('?') < 0 ? '?' : '&');
        // 1.0 needs only the request token, so fetchRequestToken must have set it first.
        if (version.equals("1.0")) {
            return sb.append("oauth_token=").append(OAuthUtils.urlEncode(token)).toString();
        }
        // "token" or "implicit", in any case, asks for response_type=token; any other grant type
        // asks for a code.
        boolean implicit = grantType.equalsIgnoreCase("token") || grantType.equalsIgnoreCase("implicit");
        sb.append("response_type=").append(implicit ? "token" : "code");
        // client_id is written even when empty, unlike the optional parameters below, which
        // appendParam skips when empty.
        sb.append("&client_id=").append(OAuthUtils.urlEncode(clientId));
        appendParam(sb, "redirect_uri", callbackUrl);
        appendParam(sb, "scope", scope);
        appendParam(sb, "state", state);
        appendParam(sb, "code_challenge", codeChallenge);
        appendParam(sb, "code_challenge_method", codeChallengeMethod);
        for (ResponseParameter p : extraParams) {
            appendParam(sb, p.getName(), p.getValue());
        }
        return sb.toString();
    }

    private static void appendParam(StringBuilder sb, String name, String value) throws ApiException {
        // Each pair is written with a leading '&', so a form built only from appendParam starts
        // with one; requestToken strips it.
        if (!StringUtils.isEmpty(value)) {
            sb.append('&').append(OAuthUtils.urlEncode(name)).append('=').append(OAuthUtils.urlEncode(value));
        }
    }

    /**
     * 2.0: exchanges the code (verifier), the refresh token when one is given, or the assertion
     * for tokens. 1.0: exchanges the request token and verifier.
     */
    public void requestAccessToken(String url, String verifier, String refreshToken, boolean shouldEncryptSecret,
            boolean useBasicAuthToGetToken) throws ApiException {
        if (version.equals("1.0")) {
            Hashtable<String, String> oauth = new Hashtable<String, String>();
            // The 1.0 body is postData, and buildOAuth1Header signs those same pairs.
            if (!StringUtils.isEmpty(verifier)) {
                oauth.put("oauth_verifier", verifier);
            }
            post(url, postData, buildOAuth1Header("POST", url, oauth));
            // The access token and secret replace the request token and secret.
            token = paramValue("oauth_token");
            tokenSecret = paramValue("oauth_token_secret");
            return;
        }
        StringBuilder form = new StringBuilder();
        // Precedence is assertion, then refresh token, then client credentials, then authorization
        // code; a refresh token given while grantType is "client" still sends
        // grant_type=refresh_token.
        if (useAssertion) {
            appendParam(form, "grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer");
            appendParam(form, "assertion", assertion);
        } else if (!StringUtils.isEmpty(refreshToken)) {
            appendParam(form, "grant_type", "refresh_token");
            appendParam(form, "refresh_token", refreshToken);
        } else if (grantType.equalsIgnoreCase("client") || grantType.equalsIgnoreCase("client_credentials")) {
            appendParam(form, "grant_type", "client_credentials");
        } else {
            appendParam(form, "grant_type", "authorization_code");
            // The verifier goes out as the code; code_verifier is added only when a PKCE verifier
            // was set.
            appendParam(form, "code", verifier);
            appendParam(form, "redirect_uri", callbackUrl);
            appendParam(form, "code_verifier", codeVerifier);
        }
        requestToken(url, form, useBasicAuthToGetToken);
    }

    public void requestPasswordToken(String url, String user, String password, String scope, Hashtable params)
            throws ApiException {
        StringBuilder form = new StringBuilder();
        appendParam(form, "grant_type", "password");
        appendParam(form, "username", user);
        appendParam(form, "password", password);
        appendParam(form, "scope", scope);
        if (params != null) {
            // Keys are cast to String, and values are turned to text with String.valueOf.
            for (Object key : params.keySet()) {
                appendParam(form, (String) key, String.valueOf(params.get(key)));
            }
        }
        requestToken(url, form, false);
    }

    private void requestToken(String url, StringBuilder form, boolean basicAuth) throws ApiException {
        String authorization = null;
        // With basic auth the credentials go only in the header; e.g. id "a" and secret "b" give
        // "Basic " followed by the Base64 of "a:b".
        if (basicAuth) {
            authorization = "Basic " + StringUtils.toBase64((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        } else {
            appendParam(form, "client_id", clientId);
            appendParam(form, "client_secret", clientSecret);
        }
        for (ResponseParameter p : extraParams) {
            appendParam(form, p.getName(), p.getValue());
        }
        if (!StringUtils.isEmpty(postData)) {
            // postData is appended without encoding, because it is taken as already encoded.
            form.append('&').append(postData);
        }
        // substring(1) drops the leading '&'; the form is never empty here, because both callers
        // always write grant_type first.
        post(url, form.substring(1), authorization);
        // Only the access token is taken; a refresh token or expiry stays in responseParams for
        // the caller to read.
        token = paramValue("access_token");
    }

    /** 1.0: gets the request token that buildAuthorizationUrl then names. */
    public void fetchRequestToken(String url) throws ApiException {
        Hashtable<String, String> oauth = new Hashtable<String, String>();
        // The callback defaults to "oob" when no callback URL is set.
        oauth.put("oauth_callback", StringUtils.defaultIfEmpty(callbackUrl, "oob"));
        // Clearing the old token first keeps oauth_token out of the header and leaves the signing
        // key as the encoded secret followed by "&".
        token = "";
        tokenSecret = "";
        post(url, postData, buildOAuth1Header("POST", url, oauth));
        token = paramValue("oauth_token");
        tokenSecret = paramValue("oauth_token_secret");
    }

    /** The Authorization header for a call with the token: Bearer for 2.0, signed for 1.0. */
    public String buildAuthorizationHeader(String httpMethod, String url) throws ApiException {
        // Any version other than "1.0" gets a Bearer header.
        if (!version.equals("1.0")) {
            return "Bearer " + token;
        }
        return buildOAuth1Header(httpMethod, url, new Hashtable<String, String>());
    }

    /**
     * Writes all the oauth_* fields, the signature included, into the map it is given.
     */
    private String buildOAuth1Header(String method, String url, Map<String, String> oauth) throws ApiException {
        // Every method except PLAINTEXT is signed with HmacSHA1, whatever its name.
        String sigMethod = StringUtils.defaultIfEmpty(signMethod, "HMAC-SHA1");
        oauth.put("oauth_consumer_key", clientId);
        oauth.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
        oauth.put("oauth_signature_method", sigMethod);
        oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        oauth.put("oauth_version", "1.0");
        if (!StringUtils.isEmpty(token)) {
            oauth.put("oauth_token", token);
        }
        // With PLAINTEXT this key is itself the signature.
        String key = OAuthUtils.urlEncode(clientSecret) + "&" + OAuthUtils.urlEncode(tokenSecret);
        String signature = key;
        if (!sigMethod.equalsIgnoreCase("PLAINTEXT")) {
            // the base string: method, URL without query, and every parameter sorted
            TreeMap<String, String> all = new TreeMap<String, String>();
            int q = url.indexOf('?');
            String query = q < 0 ? "" : url.substring(q + 1);
            // Pairs from both the URL's query and postData are decoded and then encoded again, so
            // each is signed in one encoding whatever form it came in.
            for (String pair : StringUtils.split(query + "&" + postData, true, "&")) {
                int eq = pair.indexOf('=');
                String name = OAuthUtils.urlEncode(decode(eq < 0 ? pair : pair.substring(0, eq)));
                // Only the keys are used; the TreeMap sorts the whole encoded "name=value"
                // strings.
                all.put(name + "=" + OAuthUtils.urlEncode(eq < 0 ? "" : decode(pair.substring(eq + 1))), "");
            }
            for (Map.Entry<String, String> e : oauth.entrySet()) {
                all.put(OAuthUtils.urlEncode(e.getKey()) + "=" + OAuthUtils.urlEncode(e.getValue()), "");
            }
            // e.g. "POST&" followed by the encoded URL without its query, "&", and the encoded
            // sorted pairs joined by "&".
            String base = method.toUpperCase() + "&" + OAuthUtils.urlEncode(q < 0 ? url : url.substring(0, q)) + "&"
                + OAuthUtils.urlEncode(StringUtils.join("&", all.keySet().toArray(new String[0])));
            try {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
                signature = StringUtils.toBase64(mac.doFinal(base.getBytes("UTF-8")));
            } catch (Exception ex) {
                throw new ApiException("OAuthException", ex.getMessage(), ex);
            }
        }
        oauth.put("oauth_signature", signature);
        StringBuilder header = new StringBuilder("OAuth ");
        // Fields are written in name order, each value encoded and quoted; the substring drops the
        // final ", ".
        for (Map.Entry<String, String> e : new TreeMap<String, String>(oauth).entrySet()) {
            header.append(e.getKey()).append("=\"").append(OAuthUtils.urlEncode(e.getValue())).append("\", ");
        }
        return header.substring(0, header.length() - 2);
    }

    /**
     * URLDecoder also turns '+' into a space; input it cannot decode is returned as it is.
     */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception ex) {
            return s;
        }
    }

    /**
     * The value of the first parameter with exactly this name, or "" when the reply has none.
     */
    private String paramValue(String name) {
        for (ResponseParameter p : responseParams) {
            if (p.getName().equals(name)) {
                return p.getValue();
            }
        }
        return "";
    }

    /**
     * Posts the form through HttpRequest, with the proxy and firewall config values as its
     * settings, and keeps the reply's parameters (JSON members or form pairs). A reply with an
     * error status throws the endpoint's error and description.
     */
    private void post(String url, String body, String authorization) throws ApiException {
        // Clearing first keeps an earlier reply's values from being read after this one.
        responseParams.clear();
        log("[OAuth] POST " + url);
        HttpRequest request = new HttpRequest(config);
        request.setUrl(url);
        request.setContentType(StringUtils.defaultIfEmpty(contentType, "application/x-www-form-urlencoded"));
        request.setAccept("application/json");
        if (authorization != null) {
            request.setAuthorization(authorization);
        }
        // Each "Name: value" line becomes a header; a line with no colon, or one that starts with
        // it, is skipped.
        for (String line : StringUtils.split(requestOptions, true, "\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                request.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        request.setBody(body);
        // The exception is held back so the body and status can still be read, logged and
        // recorded.
        ApiException failure = null;
        try {
            request.send("POST");
        } catch (ApiException ex) {
            failure = ex;
        }
        lastResponse = request.getResponse();
        log("[OAuth] Response status " + request.getStatusCode());
        record("POST " + url + "\r\n" + body + "\r\n\r\nHTTP " + request.getStatusCode() + "\r\n" + lastResponse + "\r\n\r\n");
        // Status 0 means no reply came back, so the caught exception is thrown as it is.
        if (request.getStatusCode() == 0) {
            throw failure;
        }
        // A JSON body is parsed even with an error status, so its error fields can be reported;
        // form pairs are parsed only when the send did not fail.
        if (lastResponse.trim().startsWith("{")) {
            // BoxPager reads the body at "/json", and the members of its first item become the
            // parameters, in order.
            BoxPager pager = new BoxPager(new ResponseContext());
            pager.start(lastResponse, new Hashtable<String, String>(), "/json", false);
            JsonObject reply = pager.getItems().get(0);
            for (String name : reply.getKeys()) {
                responseParams.add(new ResponseParameter(name, reply.getValue(name)));
            }
        } else if (failure == null) {
            for (String pair : StringUtils.split(lastResponse.trim(), true, "&")) {
                int eq = pair.indexOf('=');
                responseParams.add(new ResponseParameter(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1))));
            }
        }
        if (failure != null) {
            // e.g. {"error":"invalid_grant","error_description":"Expired"} gives "invalid_grant:
            // Expired"; without an error member the whole body is used.
            String error = StringUtils.defaultIfEmpty(paramValue("error"), lastResponse);
            String description = paramValue("error_description");
            throw ExceptionFactory.create("OAuthException", "{0}{1}", new Object[]{error, StringUtils.isEmpty(description) ? "" : ": " + description});
        }
    }

    private void log(String message) {
        // Writes only with a log id and a level of 3 or more, and always at level 3.
        if (!StringUtils.isEmpty(logId) && logLevel >= 3) {
            LogRegistry.get(logId).log(3, message);
        }
    }

    private void record(String text) throws ApiException {
        // Appends a transcript of each request and reply to the file; a failed write throws.
        String file = config.getValue("recordtofile");
        if (!StringUtils.isEmpty(file)) {
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new ApiException("OAuthException", ex.getMessage(), ex);
            }
        }
    }
}
