package LorvaNia;

/**
 * The library's checked exception: an error code (may be empty) and a message.
 */
public class ApiException extends Exception {

    private final String code;

    public ApiException(String code, String message) {
        super(message);
        this.code = code;
    }

    public ApiException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /** The message's {0}, {1}... are filled from args. */
    public ApiException(String code, String message, Object... args) {
        this(code, StringUtils.format(message, args));
    }

    public String getCode() {
        return code;
    }
}
