package LorvaNia;

/**
 * The text an exception is reported with: its message, or its class name when it has none.
 */
public class ErrorFormatter {

    public static String describe(Throwable e) {
        String message = e.getMessage();
        return StringUtils.isEmpty(message) ? e.getClass().getName() : message;
    }
}
