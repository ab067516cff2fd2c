package LorvaNia;

/**
 * Makes the ApiException of a given kind (its code), filling {0}, {1}... of the message.
 */
public class ExceptionFactory {

    public static ApiException create(String kind, String message, Object[] args) {
        return new ApiException(kind, message, args);
    }
}
