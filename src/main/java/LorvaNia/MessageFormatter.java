package LorvaNia;

/**
 * Localizes a message and fills its {0}, {1}... arguments.
 */
public class MessageFormatter {

    public static String format(String message) {
        return format(message, new Object[0]);
    }

    public static String format(String message, Object[] args) {
        return StringUtils.format(Localization.get(message), args);
    }

    /** The ApiException with the given code and the formatted message, for the caller to throw. */
    public static ApiException format(String code, String message, Object[] args) {
        return new ApiException(code, format(message, args));
    }

    public static ApiException createException(String code, String message, Object[] args) {
        return format(code, message, args);
    }
}
