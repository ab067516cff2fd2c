package LorvaNia;

import java.sql.Types;
import java.util.ArrayList;

/**
 * Reads the current row of a result as one TypedValue per column, in column order: the value's
 * text (dates in ISO 8601), as the cache database keeps every value, whatever the column's type
 * (a script's type need not fit every value Box gives).
 */
class RowReader {
	private final CachedTable table;
	private final String tableName;
	private final ArrayList<TypedValue> values = new ArrayList<TypedValue>();

	public RowReader( CachedTable table, String tableName ) {
		this.table = table;
		this.tableName = tableName;
	}

	public void read( QueryResult rs )
			throws Exception
	{
		table.getSession().getOwner().trace( "Cache a row of " + tableName, 5 );
		values.clear();
		for( int i = 0; i < rs.getColumns().length; i++ )
			values.add( new TypedValue( Types.VARCHAR, ValueConverter.asString( rs.getValue( i ), null ) ) );
	}

	public ArrayList getValues() {
		return values;
	}
}
