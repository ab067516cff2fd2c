package LorvaNia;

/**
 * What a statement gives back: rows read forward one at a time (next, then getValue by 0-based
 * column), or an update count.
 */
public abstract class QueryResult {

    public abstract Column[] getColumns() throws Exception;

    public abstract boolean next() throws Exception;

    /** The value of the column (0-based) in the current row; null for SQL NULL. */
    public abstract Object getValue(int column) throws Exception;

    /** The number of rows changed; -1 for a result of rows. */
    public int getUpdateCount() {
        return -1;
    }

    public void close() throws Exception {
    }
}
