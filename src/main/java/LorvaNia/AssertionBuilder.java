package LorvaNia;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The JWT assertion of the jwt-bearer grant (RFC 7523): issuer and subject are the client id,
 * the audience is the token endpoint, it lives five minutes and is signed HS256 with the client
 * secret.
 */
public class AssertionBuilder {

    public static String build(OAuthSettings settings) throws ApiException {
        long now = System.currentTimeMillis() / 1000;
        String header = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";
        String claims = "{\"iss\":\"" + settings.getClientId() + "\",\"sub\":\"" + settings.getClientId()
            + "\",\"aud\":\"" + settings.getAccessTokenUrl() + "\",\"jti\":\"" + UUID.randomUUID()
            + "\",\"iat\":" + now + ",\"exp\":" + (now + 300) + "}";
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
            + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(settings.getClientSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw new OAuthSettingsException(ex);
        }
    }
}
