package LorvaNia;

import java.sql.Types;

/**
 * The columns of a result as the cache's statements (CachedStatements) read them.
 */
class QueryHelper {

	public static int getColumnCount( QueryResult rs )
			throws Exception
	{
		return rs.getColumns().length;
	}

	public static String getColumnName( QueryResult rs, int i )
			throws Exception
	{
		return rs.getColumns()[i].getName();
	}

	/** The type a column's values are bound as: text (RowReader), whatever the column's type. */
	public static int getColumnType( QueryResult rs, int i ) {
		return Types.VARCHAR;
	}

	/** A key column of the result; a table without keys (KeylessEntity) has none. */
	public static boolean isPrimaryKey( CachedTable table, QueryResult rs, int i )
			throws Exception
	{
		return !(table.getEntity() instanceof KeylessEntity) && rs.getColumns()[i].isKey();
	}

	public static String quoteColumn( SqlSession dialect, String name ) {
		return dialect.quoteName( name );
	}
}
