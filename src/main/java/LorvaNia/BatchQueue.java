package LorvaNia;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The statements of a JDBC batch, each with its own bound values. execute runs them all and keeps
 * the error of each one that failed (getError) rather than stopping; the queue is then empty.
 */
public abstract class BatchQueue {

    protected final ConnectionImpl connection;
    private final List<ParsedSql> statements = new ArrayList<ParsedSql>();
    private final List<List<ParameterBinding>> bindings = new ArrayList<List<ParameterBinding>>();
    private Exception[] errors = new Exception[0];

    protected BatchQueue(ConnectionImpl connection) {
        this.connection = connection;
    }

    public void add(ParsedSql sql) {
        add(sql, null);
    }

    /** Adds the statement with a copy of the values bound now. */
    public void add(ParsedSql sql, List<ParameterBinding> params) {
        statements.add(sql);
        bindings.add(params == null ? new ArrayList<ParameterBinding>() : new ArrayList<ParameterBinding>(params));
    }

    public void clear() {
        statements.clear();
        bindings.clear();
    }

    /** The error of the n-th statement of the last execute, or null. */
    public Exception getError(int n) {
        return n < errors.length ? errors[n] : null;
    }

    /** The update count of each statement, in order. */
    public int[] execute() throws Exception {
        int[] counts = new int[statements.size()];
        errors = new Exception[counts.length];
        try {
            run(counts);
        } finally {
            clear();
        }
        return counts;
    }

    /** Runs every entry with runEntry. */
    protected abstract void run(int[] counts) throws Exception;

    protected void runEntry(int n, int[] counts) {
        try {
            ParsedSql sql = statements.get(n);
            if (sql.isSelect()) {
                throw new ApiException("ExecuteException", "executeBatch does not accept SELECT statements.");
            }
            QueryResult result = new StatementHandle(connection, 1, sql).execute(bindings.get(n));
            int count = result == null ? -1 : result.getUpdateCount();
            counts[n] = count < 0 ? Statement.SUCCESS_NO_INFO : count;
        } catch (Exception e) {
            errors[n] = e;
        }
    }
}
