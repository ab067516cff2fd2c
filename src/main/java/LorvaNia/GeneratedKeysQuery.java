package LorvaNia;

import java.util.List;

/**
 * Statement.getGeneratedKeys: the data source's LastResultInfo table, which holds the row the last
 * INSERT made (its keys included).
 */
public class GeneratedKeysQuery {

    public static final String TABLE = "LastResultInfo";

    private final ConnectionImpl connection;

    public GeneratedKeysQuery(ConnectionImpl connection) {
        this.connection = connection;
    }

    public QueryResult execute(List<ParameterBinding> params) throws Exception {
        return connection.getStatementFactory().createStatement(connection, 1, "SELECT * FROM " + TABLE).execute(params);
    }
}
