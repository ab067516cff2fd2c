package LorvaNia;

/**
 * The messages' translations. Only the built-in (English) text is shipped, so whatever the
 * language a message is returned as it is.
 */
public class Localization {

    public static void setLanguage(String language) {
    }

    public static String get(String message) {
        return message;
    }
}
