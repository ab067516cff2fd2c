package LorvaNia;

import java.sql.Types;
import java.util.Hashtable;

/**
 * The row a statement's expressions are evaluated against: a row of text values (JsonObject) of
 * the statement's table, each value read as its column's type.
 */
public class EvaluationContext implements RowContext {

	private final VariableResolver variables;
	private final ValueConverter parser;
	private final String tableName;
	private final Hashtable tableMap;
	private JsonObject row;

	/**
	 * @param row the first row, or null until setRow
	 * @param parser reads the text values; null for the connection's
	 */
	public EvaluationContext( ConnectionImpl database, VariableResolver variables, JsonObject row, ValueConverter parser, String tableName,
			Hashtable tableMap )
	{
		this.variables = variables;
		this.row = row;
		this.parser = parser != null ? parser : database.getParser();
		this.tableName = tableName;
		this.tableMap = tableMap;
	}

	public void setRow( JsonObject row ) {
		this.row = row;
	}

	/** The columns of the context's table. */
	public Column[] getColumns() {
		return ((ColumnCatalog)tableMap.get( tableName.toLowerCase() )).getColumns();
	}

	@Override
	public SqlValue getColumnValue( String columnName ) {
		Column c = variables.getColumn( columnName );
		if( c == null )
			throw new IllegalStateException( MessageFormatter.format( "Column [{0}] was not found.", new Object[] { columnName } ) );
		String text = row == null ? null : row.get( c.getName() );
		if( text == null )
			return SqlValue.nullValue();
		switch( c.getType() ) {
		case Types.INTEGER:
		case Types.BIGINT:
			return new SqlValue( text.trim().matches( "-?\\d+" ) ? ValueType.NUMBER : ValueType.STRING, text );
		case Types.BOOLEAN:
			return new SqlValue( ValueType.BOOLEAN, Boolean.valueOf( text.trim() ) );
		default:
			return SqlValue.of( parser.parse( text, c.getType(), c.getScale() ) );
		}
	}
}
