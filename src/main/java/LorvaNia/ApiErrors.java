package LorvaNia;

/**
 * The errors the Box request classes raise, with their messages localized.
 */
public class ApiErrors {

    /** The exception with the localized message, its {0}, {1}... filled from args, for the caller to throw. */
    public static ApiException create(String code, String message, Object[] args) {
        return MessageFormatter.createException(code, message, args);
    }

    public static String localize(String message, Object[] args) {
        return MessageFormatter.format(message, args);
    }

    /** SharedItems is read through a shared link only, so it throws for that table. */
    public static void validate(String tableName) throws ApiException {
        if (StringUtils.equalsIgnoreCase(tableName, "shareditems")) {
            throw create("400", "The SharedLink is required to query the {0} table.", new Object[]{tableName});
        }
    }

    /** Throws for a table that has no path for the statement, or one missing a value its path needs. */
    public static void reportInvalidTable(String tableName) throws ApiException {
        throw create("400", "The table {0} does not support this statement, or a value its path needs is missing.", new Object[]{tableName});
    }
}
