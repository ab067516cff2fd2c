package LorvaNia;

/**
 * Parses a statement's SQL into a StatementHandle of the connection.
 */
public class StatementFactory {

    /** Mode of a handle that calls a procedure (EXEC or {call ...}), whatever mode was asked. */
    public static final int PROCEDURE_MODE = 4;

    public StatementHandle createStatement(ConnectionImpl connection, int mode, String query) throws Exception {
        if (!connection.isOpen()) {
            throw new ApiException("ConnectionException", "The connection is closed.");
        }
        ParsedSql parsed = ParsedSql.parse(query);
        return new StatementHandle(connection, parsed.getExec() != null ? PROCEDURE_MODE : mode, parsed);
    }
}
