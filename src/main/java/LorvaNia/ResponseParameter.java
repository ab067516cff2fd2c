package LorvaNia;

/**
 * A name and value from the reply of an OAuth token endpoint.
 */
public class ResponseParameter {
    private final String name;
    private final String value;

    public ResponseParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
