package LorvaNia;

/**
 * Reads a table's columns from the connection's data source.
 */
public class ColumnLoader {

	public static ColumnCatalog loadColumns( ConnectionImpl database, String catalog, String schema, String table )
			throws Exception
	{
		return new ColumnCatalog( database.getDataDriver().getColumns( catalog, schema, table ) );
	}
}
