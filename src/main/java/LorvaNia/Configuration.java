package LorvaNia;

/**
 * Settings of the whole driver rather than of one connection, read from the Java system
 * properties (-DBatchOperationMode=General).
 */
public class Configuration {

    public static final Configuration instance = new Configuration();

    public String get(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
