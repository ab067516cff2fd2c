package LorvaNia;

import java.sql.Types;

/**
 * Names and columns of tables: the java.sql.Types of a type name (as scripts write it, xs:type,
 * or as CREATE TABLE does) and the Column made from a column's definition.
 */
public class SchemaUtils {

	/** The table name without its quoting ([name], "name" or `name`). */
	public static String resolveName( String name ) {
		return StringUtils.normalizeIdentifier( name, false );
	}

	/** The java.sql.Types of a type name, without regard to case; VARCHAR for any other name. */
	public static int toSqlType( String typeName ) {
		String t = typeName == null ? "" : typeName.toLowerCase();
		if( t.equals( "integer" ) || t.equals( "int" ) )
			return Types.INTEGER;
		if( t.equals( "long" ) || t.equals( "bigint" ) )
			return Types.BIGINT;
		if( t.equals( "datetime" ) || t.equals( "timestamp" ) )
			return Types.TIMESTAMP;
		if( t.equals( "date" ) )
			return Types.DATE;
		if( t.equals( "boolean" ) || t.equals( "bool" ) || t.equals( "bit" ) )
			return Types.BOOLEAN;
		if( t.equals( "decimal" ) || t.equals( "numeric" ) )
			return Types.DECIMAL;
		if( t.equals( "double" ) || t.equals( "float" ) )
			return Types.DOUBLE;
		return Types.VARCHAR;
	}

	/** The display size of a type when none is given. */
	static int defaultSize( int sqlType ) {
		switch( sqlType ) {
		case Types.INTEGER:
			return 10;
		case Types.BIGINT:
			return 19;
		case Types.TIMESTAMP:
			return 26;
		case Types.DATE:
			return 10;
		case Types.BOOLEAN:
			return 1;
		case Types.DECIMAL:
		case Types.DOUBLE:
			return 38;
		default:
			return 2000;
		}
	}

	/**
	 * The column of a table from its definition; size 0 takes the type's default size, an empty
	 * label the name.
	 */
	public static Column createColumn( String catalog, String schema, String table, String name, String dataType, int ordinal, int size,
			String scale, boolean key, String nullable, String description, String label, String defaultValue, boolean readOnly,
			String autoIncrement, boolean special )
	{
		int type = toSqlType( dataType );
		Column c = new Column( name, type, size > 0 ? size : defaultSize( type ) );
		if( !StringUtils.isEmpty( label ) )
			c.setLabel( label );
		c.setScale( StringUtils.toInt( scale, 0 ) );
		c.setKey( key );
		c.setNullable( StringUtils.toBoolean( nullable, true ) );
		c.setDescription( description );
		c.setReadOnly( readOnly );
		c.setSpecial( special );
		c.setTableName( table );
		return c;
	}
}
