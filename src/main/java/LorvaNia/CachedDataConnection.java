/*
 * Serves SQL from an in-memory cache of tables, held in a map keyed by lower-cased table name.
 * Transaction, catalog and plain query calls go to an optional delegate driver; when it is null,
 * those calls return empty arrays, zero, true or null instead. executeCached is the cache entry
 * point: a SELECT reads and filters cached rows, an INSERT appends one row, and CREATE TABLE and
 * DROP TABLE add or remove a definition. Cache changes and reads of row lists happen inside one
 * lock shared by every instance. setDatabase must be called before getMetaData, executeSelect or
 * loadTable, since they dereference the connection it stores.
 */
package LorvaNia;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CachedDataConnection implements DataDriver {
	
	/**
	 * Maps each lower-cased table name to a definition holding its columns and rows; clearCache
	 * replaces the whole map.
	 */
	private Hashtable<String, TableDefinition> tables;
	/**
	 * Set only by setDatabase; supplies metadata, the value formatter and parser, column loading
	 * and the evaluation context for cached selects.
	 */
	private ConnectionImpl database;
	/**
	 * May be null; each forwarding method checks it and falls back to an empty or neutral result.
	 */
	private DataDriver delegate;

	private ConnectionHandler handler;
	
	public CachedDataConnection( DataDriver delegate ) {
		tables = new Hashtable<String, TableDefinition>();
		this.delegate = delegate;
	}
	
	
	@Override
	public void setHandler( ConnectionHandler handler ) {
		this.handler = handler;
	}

	@Override
	public ConnectionHandler getHandler() {
		return handler;
	}
	
	@Override
	public SchemaMetaData getMetaData() 
			throws Exception
	{
		return database.getMetaData();
	}
	
	@Override
	public void setDatabase( DriverConnection database ) {
		// The cast throws ClassCastException for any other DriverConnection implementation.
		this.database = (ConnectionImpl)database;
	}
	
	@Override
	public boolean isActive() 
			throws Exception
	{
		// Without a delegate, the cache alone is reported as active.
		if( delegate != null )
			return delegate.isActive();
		else
			return true;
	}
	
	@Override
	public void setAutoCommit( boolean autoCommit )
			throws Exception
	{
		if( delegate != null )
			delegate.setAutoCommit( autoCommit );
	}
	
	@Override
	public void commit()
			throws Exception
	{
		if( delegate != null )
			delegate.commit();
	}
	
	@Override
	public void rollback()
			throws Exception
	{
		if( delegate != null )
			delegate.rollback();
	}
	
	@Override
	public void startTransaction()
			throws Exception
	{
		if( delegate != null )
			delegate.startTransaction();
	}
	
	@Override
	public int getIsolation()
			throws Exception
	{
		if( delegate != null )
			return delegate.getIsolation();
		else
			return 0;
	}
	
	@Override
	public void setIsolation( int value )
			throws Exception
	{
		if( delegate != null )
			delegate.setIsolation( value );
	}
	
	@Override
	public String[] getTableNames()
			throws Exception
	{
		if( delegate != null )
			return delegate.getTableNames();
		else
			return new String[] {};
	}
	
	@Override
	public TableInfo[] getSchemaTables( String catalog )
			throws Exception
	{
		if( delegate != null )
			return delegate.getSchemaTables( catalog );
		else
			return new TableInfo[] {};
	}
	
	@Override
	public QueryOptions[] getTableIndexes( String catalog, String tableName )
			throws Exception
	{
		if( delegate != null )
			return delegate.getTableIndexes( catalog, tableName );
		else
			return new QueryOptions[] {};
	}
	
	@Override
	public QueryOptions[] getTableKeys( String catalog, String tableName )
			throws Exception
	{
		if( delegate != null )
			return delegate.getTableKeys( catalog, tableName );
		else
			return new QueryOptions[] {};
	}
	
	@Override
	public Column[] getColumns( String catalog, String schema, String table )
			throws Exception
	{
		// Catalog and schema are ignored, and the lookup is by table name only, ignoring case. The
		// delegate is never consulted, so a table known only to the delegate raises the exception.
		TableDefinition definition = findTable( table, false );
		if( definition == null )
			throw MessageFormatter.createException( "ExecuteException", "Unable to get table columns. {0}", new Object[] { table } );
		else
			return definition.getColumns();
	}
	
	@Override
	public ProcedureInfo[] getProcedures( String database, String schemaPattern )
			throws Exception
	{
		if( delegate != null )
			return delegate.getProcedures( database, schemaPattern );
		else
			return new ProcedureInfo[] {};
	}
	
	@Override
	public PrivilegeInfo[] getColumnPrivileges( String database, String table, String columnNamePattern )
			throws Exception
	{
		if( delegate != null )
			return delegate.getColumnPrivileges( database, table, columnNamePattern );
		else
			return new PrivilegeInfo[] {};
	}
	
	@Override
	public QueryResult executeQuery( SqlCommand query )
			throws Exception
	{
		// Uncached queries go to the delegate; with no delegate the caller receives null rather
		// than an empty result.
		if( delegate != null )
			return delegate.executeQuery( query );
		else
			return null;
	}
	
	/**
	 * When loadTable receives this handler code and the table is already cached, it takes column
	 * types from the cached definition instead of loading them through ColumnLoader.
	 */
	public final static int cacheLookupCode = -100;
	/**
	 * Returns the select result for queries. Otherwise it returns an empty result whose count is 1
	 * after an INSERT and 0 after CREATE TABLE, DROP TABLE or any other statement; other
	 * statements leave the cache unchanged.
	 */
	@Override
	public QueryResult executeCached( SqlCommand query, List<ParameterBinding> params, int handlerCode )
			throws Exception
	{
		// If a command was executed, return the number of changed rows.
		int nResult = 0;
		
		// The select check comes first, so a parsed statement carrying a select is answered as a
		// query even if it also carries an insert.
		ParsedSql pq = query.getParsedSql();
		
		// Does the statement contain a query?
		if( pq.getSelect() != null )
			return executeSelect( pq );
		
		// Cached table?
		if( pq.getInsert() != null  )
			nResult = loadTable( pq.getInsert(), handlerCode );
		else if( pq.getCreateTable() != null  )
			createTable( pq.getCreateTable() );
		else if( pq.getDropTable() != null  )
			dropTable( pq.getDropTable() );
		
		return createResult( nResult );
	}

	/**
	 * Batching has no effect on the cache; the batch hooks do nothing.
	 */
	@Override
	public void beginBatch()
			throws Exception
	{
	}

	@Override
	public void endBatch()
			throws Exception
	{
	}

	@Override
	public void flushBatch()
			throws Exception
	{
	}
	
	@Override
	public DataDriver getDelegate()
			throws Exception
	{
		return delegate;
	}
	
	public static final String lastResultInfoKey = "LastResultInfo";
	public static final String successKey = "Success";
	public static final String errorStatusCodeKey = "ErrorStatusCode";
	public static final String errorMessageKey = "ErrorMessage";
	public static final String errorDescriptionKey = "ErrorDescription";

	

	/**
	 * Swaps in a new empty map, discarding every cached definition and its rows.
	 */
	public void clearCache() {
		tables = new Hashtable<String, TableDefinition>();
	}

	
	/**
	 * Static, so cache updates and row reads in all CachedDataConnection instances serialize on
	 * one monitor, even though each instance has its own map.
	 */
	private static Object lock = new Object();


	/**
	 * Null or empty names are returned unchanged; all others go through SchemaUtils.resolveName.
	 */
	private static String normalizeName( String name ) {
		if( !StringUtils.isEmpty( name ) )
			name = SchemaUtils.resolveName( name );
		return name;
	}

	/**
	 * A definition with the same lower-cased name replaces the previous one, along with its rows.
	 */
	private void cacheTable( TableDefinition definition )
			throws Exception 
	{
		synchronized( lock ) {
			String name = definition.getName().toLowerCase();
			
			tables.put( name, definition );
		}
	}
	
	/**
	 * If the name is already cached, this throws unless the statement allows an existing table; in
	 * that case the existing definition and its rows are kept as they are.
	 */
	private void createTable( CreateTableStatement command )
			throws Exception
	{
		TableReference table = command.getTable();
		
		String plainName = table.getName();
		String realTableName = plainName.toLowerCase();
		
		// Does the table already exist?
		if( tables.containsKey( realTableName )
				&& !command.allowsExisting() )
			throw MessageFormatter.createException( "ExecuteException", "The table [{0}] already exists.", new Object[] { table.getName() } );
		else if( tables.containsKey( realTableName ) )
			return;
		
		// Add all the columns.
		List cols = new ArrayList();
		
		// The counter passes each column's zero-based declaration position, so for columns (a, b),
		// a receives 0 and b receives 1.
		int i = 0;
		for( ColumnDefinition col : command.getColumns() ) {
			cols.add( 
				SchemaUtils.createColumn(
					null, 
					null, 
					table.getName(), 
					col.name, 
					col.dataType, 
					i++, 
					col.getSize(), 
					col.scale,
					false, 
					col.nullable ? "true" : "false", 
					"", 
					"",
					col.defaultValue, 
					false,
					"false", 
					false ) );
		}
		
		// Cache the table.
		cacheTable( new TableDefinition( table.getName(), cols, new ArrayList() ) );
	}

	/**
	 * Dropping a table that is not cached does nothing and raises no error.
	 */
	private void dropTable( DropTableStatement command )
			throws Exception
	{
		TableReference table = command.getTable();
		
		synchronized( lock ) {
			String name = table.getName().toLowerCase();
			if( tables.containsKey( name ) )
				tables.remove( name );
		}
	}

	/**
	 * Answers a single-table SELECT from the cache. Rows matching the WHERE clause are kept, and
	 * column references are resolved and bound against a catalog of the cached columns. The bound
	 * select and the filtered rows are then wrapped in a RowListResult.
	 */
	private QueryResult executeSelect( ParsedSql pq )
			throws Exception
	{
		SelectStatement s = pq.getSelect();

		String tableName = s.getTableName();

		// Find the table data.
		List rows = new ArrayList();
		Column[] columns = null;
		synchronized( lock ) {

			// Get the table's data.
			TableDefinition definition = findTable( tableName, false );
			if( definition != null ) {
				// A copy of the cached list, taken under the lock; filterRows copies the matching
				// rows into a new list.
				rows = definition.getChildren();
				
				columns = definition.getColumns();
			}
		}

		// columns stays null when the table is not cached, so a select on an unknown table fails
		// here.
		if( columns == null )
			throw MessageFormatter.createException( "ExecuteException", "Unable to retrieve columns for table [{0}].", new Object[] { tableName } );

		// Filter rows.
		rows = filterRows( 
				rows, s.getWhere() );

		// Create a column map for resolving expression columns.
		Hashtable tableMap = new Hashtable();
		// The key is the lower-cased table name, the same form the cache uses for its tables.
		tableMap.put( tableName.toLowerCase(), new ColumnCatalog( columns ) );

		// Try to resolve expression columns.
		VariableResolver variables = new VariableResolver( database );
		variables.resolve( pq, tableMap );

		// Prepare the expressions for evaluation.
		ParsedSql sq = ExpressionBinder.bind( pq, tableMap, null );
		// The context attached to the bound select carries the connection, the resolved variables
		// and the column map used when evaluating the select's expressions.
		EvaluationContext snapshot = new EvaluationContext( 
				database, variables, null, null, s.getTableName(), tableMap );
		sq.getSelect().setContext( snapshot );

		return new RowListResult( 
				rows, 
				sq.getSelect(), database, null );
	}
	
	/**
	 * Turns one INSERT into a JSON row. Each parameter value is turned into text, using the
	 * connection's parser and formatter for decimal, floating, timestamp and date columns, and
	 * stored under a normalized column name. The table is created in the cache if absent, and the
	 * result is always one changed row.
	 */
	private int loadTable( InsertStatement command, int handlerCode )
			throws Exception
	{
		String tableName = command.getTable().getName();

		JsonObject row = RowFactory.createRow();
		
		List names = new ArrayList();

		// Look up the table's columns.
		ColumnCatalog columns = new ColumnCatalog();
		// Any failure while looking up columns is swallowed and leaves an empty catalog, so every
		// parameter then falls back to the VARCHAR default below.
		try {
			// Do faster lookup.
			String realTableName = SchemaUtils.resolveName( tableName );
			if( handlerCode == cacheLookupCode
					&& tables.containsKey( realTableName.toLowerCase() ) ) {
				TableDefinition definition = tables.get( realTableName.toLowerCase() );
				columns = new ColumnCatalog( definition.getColumns() );
			} else {
				columns = ColumnLoader.loadColumns( 
						database, 
						command.getTable().getCatalog(), 
						command.getTable().getSchema(), 
						tableName );
			}
		} catch( Exception x ) {
		}
		
		ValueConverter commandFormatter = database.getFormatter();
		ValueConverter commandParser = database.getParser();
		
		// Add the parameter values to the new row in the table.
		for( Parameter p : command.getParameters() ) {
			// This default is used when the column is unknown; it sends the value through
			// asString.
			Column column = new Column( p.getName(), Types.VARCHAR, 2000 );
			try {
				column = columns.getColumn( p.getName() );
			} catch( Exception x ) {
			}
						
			String stringValue = null;
			SqlValue pvalue = p.getValue();
			
			if( Types.DECIMAL == column.getType()
					|| Types.DOUBLE == column.getType()
					|| Types.FLOAT == column.getType()
					|| Types.TIMESTAMP == column.getType()
					|| Types.DATE == column.getType() ) 
			{

				Object rawValue = pvalue.getObject();
				
				// Strings are parsed to the column's type and scale before formatting; other
				// objects are formatted as they are.
				if( rawValue instanceof String )
					stringValue = commandFormatter.format(
						commandParser.parse(
							(String)rawValue,
							column.getType(),
							column.getScale() ) );
				else
					stringValue = commandFormatter.format(
						rawValue );
			} else
				stringValue = pvalue.asString( null );

			// A value whose text is NULL in any letter case, such as 'null', is left out of both
			// the row and the column names, just like a Java null.
			if( stringValue != null 
					&& !(stringValue instanceof String 
							&& stringValue.toUpperCase().equals( "NULL" ) ) )
			{
				// Normalized the same way as the column name in matchesCriteria, so WHERE lookups
				// find the stored field.
				String name = StringUtils.normalizeIdentifier( p.getName(), true );
				
				row.setString( name, stringValue );
				
				names.add( name );
			}
		}
		
		// Lock.
		synchronized( lock ) {
			
			// Get the table's data reference. 
			TableDefinition definition = findTable( tableName, true );
			
			// Add the names and the row.
			definition.addColumnNames( names );
			// Names and row are added under the same lock that executeSelect holds while reading
			// the definition.
			definition.addChild( row );
		}
		
		return 1;
	}
	
	/**
	 * Looks up the table ignoring case. With addIfNecessary, an unknown table is registered as an
	 * empty definition under its original-case name; otherwise null is returned.
	 */
	private TableDefinition findTable( String tableName, boolean addIfNecessary )
			throws Exception
	{
		// Get the table's data reference. 
		TableDefinition definition = null;
		String key = tableName.toLowerCase();
		if( tables.containsKey( key ) )
			definition = tables.get( key );
		else if( addIfNecessary ) {
			definition = new TableDefinition( tableName, null, new ArrayList() );
			tables.put( key, definition );
		} else
			return null;
		
		return definition;
	}

	private RowCountResult createResult( int changedRows )
			throws Exception
	{
		return new EmptyResult( changedRows );
	}

	/**
	 * Keeps matching rows in their original order in a new list; a null condition matches every
	 * row, because matchesCriteria then falls through to true.
	 */
	private List<JsonObject> filterRows( List<JsonObject> rows, ConditionExpression condition )
			throws Exception
	{
		List<JsonObject> newRows = new ArrayList<JsonObject>();
		
		for( JsonObject row : rows ) {
			if( matchesCriteria( row, condition ) )
				newRows.add( row );
		}
		
		return newRows;
	}

	/**
	 * Recursively evaluates And and Or nodes. A comparison is tested as case-insensitive equality
	 * between the row's column and the evaluated right side. Any other expression kind, including
	 * a binary node with another operator, counts as a match.
	 */
	private boolean matchesCriteria( JsonObject row, ComplexInstance condition )
			throws Exception
	{
		boolean match = true;

		if( condition instanceof BinaryExpression ) {
			if( (((BinaryExpression)condition).getOperator() == LogicalOperator.And) ) {
				match = matchesCriteria(
						row,
						((BinaryExpression)condition).getLeft() )
						&& matchesCriteria(
								row,
								((BinaryExpression)condition).getRight() );
			} else if( (((BinaryExpression)condition).getOperator() == LogicalOperator.Or) ) {
				match = matchesCriteria(
						row,
						((BinaryExpression)condition).getLeft() )
						|| matchesCriteria(
								row,
								((BinaryExpression)condition).getRight() );
			}
		} else if( condition instanceof ComparisonExpression ) {
			ComparisonExpression comparandExpression = (ComparisonExpression)condition;
			
			// Subqueries on either side are rejected with an exception.
			if( comparandExpression.getLeft() instanceof SubqueryExpression 
					|| comparandExpression.getRight() instanceof SubqueryExpression )
				throw MessageFormatter.createException( "", "This query expression is not supported.", new Object[] {} );

			String rightValue = null;
			// If evaluating the right side fails, rightValue stays null and only rows without the
			// column match.
			try {
				rightValue = comparandExpression.getRight() == null
						? null 
								: comparandExpression.getRight().evaluate().asString( null );
			} catch( Exception x ) {
			}
			String columnValue = null;
			
			String columnName = StringUtils.normalizeIdentifier(
					comparandExpression.getColumnName(),
					true );
			try {
				columnValue = row.getString( columnName );
			} catch( ApiException x ) {
			}
			
			// A null right side matches a missing or null column; otherwise 'ABC' matches a stored
			// 'abc', because the test ignores case.
			if( rightValue == null )
				match = columnValue == null;
			else
				match = rightValue.equalsIgnoreCase( columnValue );
		}
		
		return match;
	}

}
