package LorvaNia;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

/**
 * The cached rows of a table. QueryCache keeps the rows a query read in memory for that many
 * seconds and answers the same query (text and values) from them. AutoCache writes them to a table
 * of the cache database through CachedStatements (a row known by its key updated, a new one
 * inserted), a row deleted through the driver leaves it, and with Offline the SELECTs read it.
 * CacheMetadata keeps the table's columns in sys_cachecolumns and reads them from there.
 */
class CachedTable {
	private static final String META = "sys_cachecolumns";
	/** QueryCache: by connection, then by query, the time read and the rows. */
	private static final Map<ConnectionImpl, Hashtable<String, Object[]>> memory = new WeakHashMap<ConnectionImpl, Hashtable<String, Object[]>>();
	private final SqlSession session;
	private final String tableName;
	private final EntityInstance entity;

	public CachedTable( SqlSession session, String tableName, EntityInstance entity ) {
		this.session = session;
		this.tableName = tableName;
		this.entity = entity;
	}

	public SqlSession getSession() {
		return session;
	}

	public String getTableName() {
		return tableName;
	}

	public EntityInstance getEntity() {
		return entity;
	}

	/**
	 * The rows (values by column name) of the table for a SELECT: those QueryCache kept for the
	 * same query; with Offline those of the cache database, nothing sent to Box; else those live
	 * reads, written to the cache database first when AutoCache is on.
	 */
	@SuppressWarnings("unchecked")
	public static List<JsonObject> select( ConnectionImpl conn, SqlCommand query, Column[] columns, Callable<List<JsonObject>> live )
			throws Exception
	{
		int seconds = StringUtils.toInt( conn.getProperty( "querycache" ), 0 );
		String key = query.getParsedSql().getText();
		Hashtable<String, Object[]> kept = null;
		if( seconds > 0 ) {
			for( ParameterBinding p : query.getParameters() )
				key += "\n" + p.getValue();
			synchronized( memory ) {
				kept = memory.get( conn );
				if( kept == null )
					memory.put( conn, kept = new Hashtable<String, Object[]>() );
			}
			Object[] found = kept.get( key );
			if( found != null && System.currentTimeMillis() - (Long)found[0] < seconds * 1000L )
				return (List<JsonObject>)found[1];
		}

		List<JsonObject> rows;
		boolean offline = conn.getBoolean( "offline", false );
		if( offline || conn.getBoolean( "autocache", false ) ) {
			EntityInstance entity = query.getParsedSql().getSelect();
			SqlSession session = new SqlSession( conn );
			try {
				CachedTable table = new CachedTable( session, entity.getTableName(), hasKey( columns ) ? entity : new KeylessEntity( entity ) );
				if( offline ) {
					rows = table.read( columns );
				} else {
					rows = live.call();
					table.store( columns, rows );
				}
			} finally {
				session.close();
			}
		} else {
			rows = live.call();
		}
		if( kept != null )
			kept.put( key, new Object[] { System.currentTimeMillis(), rows } );
		return rows;
	}

	/**
	 * After a DELETE through the driver: the row of the key values (by lower-cased column name)
	 * leaves the cache database; nothing when a key column has no value.
	 */
	public static void deleted( ConnectionImpl conn, EntityInstance entity, Column[] columns, Map<String, String> keys )
			throws Exception
	{
		if( !conn.getBoolean( "autocache", false ) )
			return;
		List<Column> keyColumns = new ArrayList<Column>();
		JsonObject row = RowFactory.createRow();
		for( Column c : columns ) {
			String value = keys.get( c.getName().toLowerCase() );
			if( c.isKey() && value == null )
				return;
			if( c.isKey() ) {
				keyColumns.add( c );
				row.setString( c.getName(), value );
			}
		}
		if( keyColumns.isEmpty() )
			return;
		SqlSession session = new SqlSession( conn );
		try {
			CachedTable table = new CachedTable( session, entity.getTableName(), entity );
			if( table.exists() ) {
				CachedStatements statements = new CachedStatements( table );
				QueryResult rs = table.result( keyColumns.toArray( new Column[keyColumns.size()] ), java.util.Collections.singletonList( row ) );
				rs.next();
				run( statements.prepareDelete( rs ), statements );
				statements.close();
			}
		} finally {
			session.close();
		}
	}

	/** The table's columns: with CacheMetadata those kept in the cache database (given ones kept when none are). */
	public static Column[] columns( ConnectionImpl conn, String tableName, Column[] given )
			throws Exception
	{
		if( !conn.getBoolean( "cachemetadata", false ) )
			return given;
		SqlSession session = new SqlSession( conn );
		try {
			CachedTable table = new CachedTable( session, tableName, null );
			Column[] kept = table.readColumns();
			if( kept.length > 0 )
				return kept;
			table.storeColumns( given );
			return given;
		} finally {
			session.close();
		}
	}

	/**
	 * Creates the table when missing, its columns text of the text columns' sizes, of 2000 for the
	 * others, whose text ("true" of a boolean of size 1) their size does not bound (their types are
	 * those sys_cachecolumns keeps), then writes each row: updated when a row of its key is there,
	 * else inserted.
	 */
	public void store( Column[] columns, List<JsonObject> rows )
			throws Exception
	{
		StringBuilder sql = new StringBuilder( "CREATE TABLE IF NOT EXISTS " ).append( session.quoteName( tableName ) ).append( " (" );
		for( int i = 0; i < columns.length; i++ )
			sql.append( i > 0 ? ", " : "" ).append( session.quoteName( columns[i].getName() ) ).append( " VARCHAR(" ).append( columns[i].getType() == Types.VARCHAR && columns[i].getSize() > 0 ? columns[i].getSize() : 2000 ).append( ")" );
		session.execute( sql.append( ")" ).toString() );
		if( session.getOwner().getBoolean( "cachemetadata", false ) )
			storeColumns( columns );

		QueryResult rs = result( columns, rows );
		CachedStatements statements = new CachedStatements( this );
		try {
			while( rs.next() ) {
				boolean known = false;
				PreparedStatement select = statements.prepareSelect( rs );
				if( select != null ) {
					bind( select, statements.getParameters() );
					ResultSet found = select.executeQuery();
					known = found.next();
					found.close();
				} else {
					run( statements.prepareDelete( rs ), statements );
				}
				if( known ) {
					PreparedStatement update = statements.prepareUpdate( rs );
					if( !statements.needsReselect() )
						run( update, statements );
				} else {
					run( statements.prepareInsert( rs ), statements );
				}
			}
		} finally {
			statements.close();
		}
	}

	/** Every cached row, of the given columns; an error when the table was never cached. */
	public List<JsonObject> read( Column[] columns )
			throws Exception
	{
		if( !exists() )
			throw new ApiException( "CacheException", "The table [{0}] is not in the cache database: it is cached by a SELECT with AutoCache=true.", tableName );
		PreparedStatement ps = session.prepareStatement( "SELECT * FROM " + session.quoteName( tableName ), true );
		List<JsonObject> rows = new ArrayList<JsonObject>();
		try {
			ResultSet rs = ps.executeQuery();
			Hashtable<String, Integer> index = new Hashtable<String, Integer>();
			for( int i = rs.getMetaData().getColumnCount(); i > 0; i-- )
				index.put( rs.getMetaData().getColumnName( i ).toLowerCase(), i );
			while( rs.next() ) {
				JsonObject row = RowFactory.createRow();
				for( Column c : columns ) {
					Integer n = index.get( c.getName().toLowerCase() );
					String value = n == null ? null : rs.getString( n );
					if( value != null )
						row.setString( c.getName(), value );
				}
				rows.add( row );
			}
		} finally {
			ps.close();
		}
		return rows;
	}

	private boolean exists()
			throws Exception
	{
		DatabaseMetaData meta = session.getConnection().getMetaData();
		ResultSet rs = meta.getTables( null, null, tableName, null );
		try {
			return rs.next();
		} finally {
			rs.close();
		}
	}

	private void storeColumns( Column[] columns )
			throws Exception
	{
		session.execute( "CREATE TABLE IF NOT EXISTS " + session.quoteName( META ) + " (" + session.quoteName( "TableName" ) + " VARCHAR(255), "
				+ session.quoteName( "ColumnName" ) + " VARCHAR(255), " + session.quoteName( "Ordinal" ) + " INTEGER, "
				+ session.quoteName( "DataType" ) + " INTEGER, " + session.quoteName( "ColumnSize" ) + " INTEGER, "
				+ session.quoteName( "IsKey" ) + " BOOLEAN, " + session.quoteName( "IsNullable" ) + " BOOLEAN, "
				+ session.quoteName( "Description" ) + " VARCHAR(2000))" );
		PreparedStatement ps = session.prepareStatement( "DELETE FROM " + session.quoteName( META ) + " WHERE " + session.quoteName( "TableName" ) + " = ?", true );
		try {
			ps.setString( 1, tableName );
			ps.executeUpdate();
		} finally {
			ps.close();
		}
		ps = session.prepareStatement( "INSERT INTO " + session.quoteName( META ) + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", true );
		try {
			for( int i = 0; i < columns.length; i++ ) {
				ps.setString( 1, tableName );
				ps.setString( 2, columns[i].getName() );
				ps.setInt( 3, i );
				ps.setInt( 4, columns[i].getType() );
				ps.setInt( 5, columns[i].getSize() );
				ps.setBoolean( 6, columns[i].isKey() );
				ps.setBoolean( 7, columns[i].isNullable() );
				ps.setString( 8, columns[i].getDescription() );
				ps.executeUpdate();
			}
		} finally {
			ps.close();
		}
	}

	/** The columns kept in sys_cachecolumns, in order; none when it or the table has none. */
	private Column[] readColumns()
			throws Exception
	{
		List<Column> columns = new ArrayList<Column>();
		ResultSet meta = session.getConnection().getMetaData().getTables( null, null, META, null );
		boolean kept = meta.next();
		meta.close();
		if( !kept )
			return new Column[0];
		PreparedStatement ps = session.prepareStatement( "SELECT * FROM " + session.quoteName( META ) + " WHERE "
				+ session.quoteName( "TableName" ) + " = ? ORDER BY " + session.quoteName( "Ordinal" ), true );
		try {
			ps.setString( 1, tableName );
			ResultSet rs = ps.executeQuery();
			while( rs.next() ) {
				Column c = new Column( rs.getString( "ColumnName" ), rs.getInt( "DataType" ), rs.getInt( "ColumnSize" ) );
				c.setKey( rs.getBoolean( "IsKey" ) );
				c.setNullable( rs.getBoolean( "IsNullable" ) );
				c.setDescription( rs.getString( "Description" ) );
				c.setTableName( tableName );
				columns.add( c );
			}
		} finally {
			ps.close();
		}
		return columns.toArray( new Column[columns.size()] );
	}

	/** The rows as a result of the columns, each value the row's text under the column's name. */
	private QueryResult result( Column[] columns, List<JsonObject> rows ) {
		List<Object[]> values = new ArrayList<Object[]>();
		for( JsonObject row : rows ) {
			Object[] v = new Object[columns.length];
			for( int i = 0; i < v.length; i++ )
				v[i] = row.get( columns[i].getName() );
			values.add( v );
		}
		return new EntityQueryResult( entity, columns, values );
	}

	private static boolean hasKey( Column[] columns ) {
		for( Column c : columns )
			if( c.isKey() )
				return true;
		return false;
	}

	/** Binds the values in placeholder order and runs the statement. */
	private static void run( PreparedStatement ps, CachedStatements statements )
			throws Exception
	{
		bind( ps, statements.getParameters() );
		ps.executeUpdate();
	}

	private static void bind( PreparedStatement ps, List<TypedValue> values )
			throws Exception
	{
		for( int i = 0; i < values.size(); i++ ) {
			TypedValue v = values.get( i );
			if( v.getValue() == null )
				ps.setNull( i + 1, v.getType() );
			else
				ps.setObject( i + 1, v.getValue(), v.getType() );
		}
	}
}
