package LorvaNia;

/**
 * Where the column references of a statement read their values: the row being evaluated. It is
 * given to the statement with EntityInstance.setContext.
 */
public interface RowContext {

	/** The value of the named column in the current row. */
	SqlValue getColumnValue( String columnName );
}
