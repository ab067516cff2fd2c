package LorvaNia;

/**
 * A name and value from the reply of an OAuth token endpoint.
 */
public class ResponseParameter extends HeaderField {
    public ResponseParameter(String name, String value) {
        super(name, value);
    }
}
