/*
 * Holds only an update count: there are no columns, next() is always false, getValue always throws
 * an ApiException, and getUpdateCount returns the count as given.
 */
package LorvaNia;

/**
 * The result of a statement that changes rows: only its count.
 */
public class RowCountResult extends QueryResult {

    private final int count;

    public RowCountResult(int count) {
        this.count = count;
    }

    @Override
    public Column[] getColumns() {
        // A fresh empty array on each call.
        return new Column[0];
    }

    @Override
    public boolean next() {
        return false;
    }

    @Override
    public Object getValue(int column) throws Exception {
        throw new ApiException("ExecuteException", "The result has no rows.");
    }

    @Override
    public int getUpdateCount() {
        return count;
    }
}
