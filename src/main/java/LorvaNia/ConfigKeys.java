package LorvaNia;

/**
 * The names of the settings read through Configuration.
 */
public class ConfigKeys {

    /** "General" or "Individual" (the default): how a JDBC batch is sent. */
    public static final String BatchOperationMode = "BatchOperationMode";
}
