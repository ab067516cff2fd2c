package LorvaNia;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed statement of a connection with the values bound to its ? parameters. execute binds the
 * values to the parsed statement (never into its text) and hands it to the connection's
 * DataDriver.
 */
public class StatementHandle implements SqlCommand {

    private final ConnectionImpl connection;
    private final int mode;
    private final ParsedSql parsedSql;
    private final List<ParameterBinding> parameters = new ArrayList<ParameterBinding>();

    public StatementHandle(ConnectionImpl connection, int mode, ParsedSql parsedSql) {
        this.connection = connection;
        this.mode = mode;
        this.parsedSql = parsedSql;
    }

    @Override
    public ParsedSql getParsedSql() {
        return parsedSql;
    }

    public int getMode() {
        return mode;
    }

    /** The bound values, by 1-based index; PreparedStatementImpl sets them. */
    @Override
    public List<ParameterBinding> getParameters() {
        return parameters;
    }

    /**
     * Runs the statement with the given values (null for none). Every ? needs a binding (an
     * output parameter's value may be null); with Readonly set only SELECT runs.
     */
    public QueryResult execute(List<ParameterBinding> params) throws Exception {
        if (params != parameters) {
            parameters.clear();
            if (params != null) {
                parameters.addAll(params);
            }
        }
        if (!parsedSql.isSelect() && connection.getBoolean("readonly", false)) {
            throw new ApiException("ExecuteException", "The connection is read-only (Readonly=true): only SELECT statements can be run.");
        }
        for (int i = 1; i <= parsedSql.getParameterCount(); i++) {
            ParameterBinding p = find(i);
            if (p == null) {
                throw new ApiException("ExecuteException", "No value was given for parameter {0}.", i);
            }
            parsedSql.setParameter(i, p.getValue());
        }
        return connection.getDataDriver().executeQuery(this);
    }

    /** Nothing is held open by a handle. */
    public void close() throws Exception {
    }

    private ParameterBinding find(int index) {
        for (ParameterBinding p : parameters) {
            if (p.getIndex() == index) {
                return p;
            }
        }
        return null;
    }
}
