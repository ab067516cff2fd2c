package LorvaNia;

import java.util.Hashtable;

/**
 * Resolves the column names of a SELECT against the columns of its table (a map of lower-cased
 * table name to ColumnCatalog): * becomes the table's columns, and getColumn finds a column by
 * name or label.
 */
public class VariableResolver {

	private final ConnectionImpl database;
	private ColumnCatalog columns = new ColumnCatalog();

	public VariableResolver( ConnectionImpl database ) {
		this.database = database;
	}

	/** Takes the columns of the SELECT's table from tableMap and expands its *. */
	public void resolve( ParsedSql pq, Hashtable tableMap ) throws ApiException {
		SelectStatement s = pq.getSelect();
		ColumnCatalog c = (ColumnCatalog)tableMap.get( s.getTableName().toLowerCase() );
		if( c == null )
			throw new ApiException( "ExecuteException", "Unable to retrieve columns for table [{0}].", s.getTableName() );
		columns = c;
		Column[] all = c.getColumns();
		String[] names = new String[all.length];
		for( int i = 0; i < all.length; i++ )
			names[i] = all[i].getLabel();
		s.expandAll( names );
		database.trace( "Resolved " + names.length + " columns of [" + s.getTableName() + "]", 5 );
	}

	/** The column with the name or label, or null. */
	public Column getColumn( String name ) {
		return FilterUtils.findColumn( name, columns );
	}
}
