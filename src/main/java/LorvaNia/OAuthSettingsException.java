package LorvaNia;

/**
 * An OAuth setting that is missing or can't be used.
 */
public class OAuthSettingsException extends ApiException {

    public OAuthSettingsException(String message) {
        super("OAuthException", message);
    }

    public OAuthSettingsException(Throwable cause) {
        super("OAuthException", cause.getMessage(), cause);
    }
}
