/*
 * Builds and keeps one prepared SELECT, UPDATE, INSERT and DELETE statement for a cached table.
 * Each SQL text is generated from the result's column metadata on the first matching prepare call
 * and reused afterwards. Each build records which column feeds each placeholder. Every later
 * prepare clears the statement's parameters and rebuilds the shared parameter list from the
 * result's current row in that order. Because the SQL is fixed on first use, later calls must pass
 * results with the same column layout; close drops the statements so the next prepare rebuilds
 * them.
 */
package LorvaNia;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class CachedStatements {
	private String selectSql;
	private String updateSql;
	private String insertSql;
	private String deleteSql;
	private PreparedStatement selectStatement;
	private PreparedStatement updateStatement;
	private PreparedStatement insertStatement;
	private PreparedStatement deleteStatement;
	/**
	 * For each of the four statements, the column index behind each placeholder, in placeholder
	 * order.
	 */
	private List<Integer> selectIndexes;
	private List<Integer> updateIndexes;
	private List<Integer> insertIndexes;
	private List<Integer> deleteIndexes;
	private RowReader rowReader;
	/**
	 * Shared by all prepare methods and overwritten by each call, so it holds only the latest
	 * prepare's values.
	 */
	private List<TypedValue> parameters;
	private CachedTable table;
	private SqlSession dialect;
	/**
	 * A one-element array, so buildUpdateSql can hand the reselect flag back through a parameter.
	 */
	private boolean[] reselectFlag;
	private Hashtable<String, Integer> indexByName;
	
	
	public CachedStatements( CachedTable table ) {
		indexByName = new Hashtable<String, Integer>();
		this.table = table;
		dialect = table.getSession();
		parameters = new ArrayList<TypedValue>();
		reselectFlag = new boolean[1];
	}

	

	/**
	 * Closes whichever statements exist and nulls them, so the next prepare call for each kind
	 * rebuilds its SQL and index list.
	 */
	public void close()
			throws Exception
	{
		if( selectStatement != null )
			selectStatement.close();
		if( updateStatement != null )
			updateStatement.close();
		if( insertStatement != null )
			insertStatement.close();
		if( deleteStatement != null )
			deleteStatement.close();

		selectStatement = null;
		updateStatement = null;
		insertStatement = null;
		deleteStatement = null;
	}
	
	public boolean needsReselect() {
		return reselectFlag[0];
	}



	/**
	 * Replaces parameters with one TypedValue per entry of indexes, in placeholder order, so
	 * indexes [2, 0] gives parameters [column 2, column 0]. The reader is created once and reused.
	 */
	private void refreshParameters( QueryResult rs, List<Integer> indexes )
			throws Exception
	{
		parameters.clear();
		
		if( rowReader == null )
			rowReader = new RowReader( table, table.getTableName() );

		rowReader.read( rs );
		
		ArrayList cols = rowReader.getValues();
		
		for( int i = 0; i < indexes.size(); i++ ) {
			int n = indexes.get( i );
			// The SQL type comes from the result's metadata and the value from the reader, both
			// looked up by the same column index n.
			int sqlType = QueryHelper.getColumnType( rs, n );
			parameters.add( new TypedValue( sqlType, ((TypedValue)cols.get( n )).getValue() ) );
		}
	}
	
	public String getSelectSql() { 
		return selectSql;
	}
	
	public String getUpdateSql() { 
		return updateSql;
	}
	
	public String getInsertSql() { 
		return insertSql;
	}
	
	public String getDeleteSql() { 
		return deleteSql;
	}

	public PreparedStatement prepareSelect( QueryResult rs )
			throws Exception
	{
		if( selectStatement == null ) {
			selectIndexes = new ArrayList<Integer>();
			selectSql = buildSelectSql( rs, selectIndexes );
			// A null from the builder leaves the statement null, and that null is returned to the
			// caller without refreshing parameters.
			if( selectSql != null )
				selectStatement = dialect.prepareStatement( selectSql, true );
		}

		// Parameters are cleared before the refresh so values bound for a previous row do not
		// remain on the reused statement.
		if( selectStatement != null ) {
			selectStatement.clearParameters();
			refreshParameters( rs, selectIndexes );
		}
		
		return selectStatement;
	}

	public PreparedStatement prepareUpdate( QueryResult rs )
			throws Exception
	{
		// Unlike the select builder, the update builder throws instead of returning null when the
		// result has no primary key.
		if( updateStatement == null ) {
			updateIndexes = new ArrayList<Integer>();
			updateSql = buildUpdateSql( rs, updateIndexes, reselectFlag );
			updateStatement = dialect.prepareStatement( updateSql, true );
		}

		updateStatement.clearParameters();
		
		refreshParameters( rs, updateIndexes );
		
		return updateStatement;
	}
	
	public PreparedStatement prepareInsert( QueryResult rs )
			throws Exception
	{
		if( insertStatement == null ) {
			insertIndexes = new ArrayList<Integer>();
			insertSql = buildInsertSql( rs, insertIndexes );
			insertStatement = dialect.prepareStatement( insertSql, true );
		}

		insertStatement.clearParameters();
		
		refreshParameters( rs, insertIndexes );
		
		return insertStatement;
	}
	
	public PreparedStatement prepareDelete( QueryResult rs )
			throws Exception
	{
		if( deleteStatement == null ) {
			deleteIndexes = new ArrayList<Integer>();
			deleteSql = buildDeleteSql( rs, deleteIndexes );
			deleteStatement = dialect.prepareStatement( deleteSql, true );
		}

		deleteStatement.clearParameters();
		
		refreshParameters( rs, deleteIndexes );
		
		return deleteStatement;
	}

	
	public List<TypedValue> getParameters() { 
		return parameters;
	}




	/**
	 * Returns null when the result has no primary-key column. Otherwise it builds a key lookup:
	 * for keys at columns 0 and 2, the text is SELECT * FROM t WHERE id=? AND part=?, with indexes
	 * [0, 2] and names quoted by the dialect.
	 */
	private String buildSelectSql( QueryResult rs, List<Integer> indexes )
			throws Exception
	{
		// Find the primary keys.
		int count = QueryHelper.getColumnCount( rs );
		for( int i = 0; i < count; i++ )
			if( QueryHelper.isPrimaryKey( table, rs, i ) )
				indexes.add( i );
		if( indexes.size() <= 0 )
			return null;
		
		StringBuffer sql = new StringBuffer();
		
		dialect.ensureOpen();
		
		String tableName = table.getTableName();
		
		sql.append( "SELECT * FROM " )
				.append( dialect.quoteName( tableName ) )
				.append( " WHERE " );
		
		for( int i = 0; i < indexes.size(); i++ ) {
			if( i > 0 )
				sql.append( " AND " );
			
			String name = QueryHelper.getColumnName( rs, indexes.get( i ) );
			sql.append( QueryHelper.quoteColumn( dialect, name ) )
					.append( "=" )
					.append( "?" );
		}
		
		return sql.toString();
	}
	


	/**
	 * Non-key columns go into SET in column order, and keys go into WHERE afterwards. For id
	 * (key), name and age, the text is UPDATE t SET name = ?, age = ? WHERE id = ? with indexes
	 * [1, 2, 0]. With only key columns, the text becomes SELECT * FROM t WHERE id = ? and the
	 * reselect flag is set; with no key, it throws.
	 */
	private String buildUpdateSql(
			QueryResult rs, List<Integer> indexes, boolean[] shouldReselect )
			throws Exception
	{
		StringBuilder sql = new StringBuilder();
		
		shouldReselect[0] = false;

		String tableName = table.getTableName();
		
		sql.append( "UPDATE " )
				.append( dialect.quoteName( tableName ) )
				.append( " SET " );
		
		boolean first = true;
		List<Integer> keyIndexes = new ArrayList<Integer>();
		int count = QueryHelper.getColumnCount( rs );
		for( int i = 0; i < count; i++ ) {
			if( QueryHelper.isPrimaryKey( table, rs, i ) ) {// Primary key.
				keyIndexes.add( i );
				continue;
			}
			
			if( !first )
				sql.append( ", " );
			
			String name = QueryHelper.getColumnName( rs, i );
			sql.append( QueryHelper.quoteColumn( dialect, name ) )
					.append( " = ?" );
			
			indexes.add( i );

			first = false;
		}
		
		if( keyIndexes.size() > 0 ) {
			if( first ) {
				// No changed items.
				shouldReselect[0] = true;
				
				// Just select the items.
				sql.setLength( 0 );
				// The SET clause is discarded here, and the WHERE clause added next turns the text
				// into a key lookup.
				sql.append( "SELECT * FROM " );
				sql.append( dialect.quoteName( tableName ) );
			}
			
			first = true;
			sql.append( " WHERE " );
			for( int i = 0; i < keyIndexes.size(); i++ ) {
				if( !first )
					sql.append( " AND " );
				
				int keyIndex = keyIndexes.get( i );
				
				String name = QueryHelper.getColumnName( rs, keyIndex );
				sql.append( QueryHelper.quoteColumn( dialect, name ) )
						.append( " = ?" );
				
				indexes.add( keyIndex );

				first = false;
			}
		} else {
			throw MessageFormatter.createException( "QueryException", "Primary keys are required to update cached rows.", new Object[] {} );
		}
		
		return sql.toString();
	}



	/**
	 * Lists every column with one placeholder each, so the indexes run from 0 to count-1 in order.
	 */
	private String buildInsertSql( QueryResult rs, List<Integer> indexes )
			throws Exception
	{
		int count = QueryHelper.getColumnCount( rs );
		
		StringBuilder sql = new StringBuilder();

		dialect.ensureOpen();
		
		String tableName = table.getTableName();
		
		sql.append( "INSERT INTO " )
				.append( dialect.quoteName( tableName ) )
				.append( " (" );

		for( int i = 0; i < count; i++ ) {
			if( i > 0 )
				sql.append( ", " );
			
			String name = QueryHelper.getColumnName( rs, i );
			sql.append( QueryHelper.quoteColumn( dialect, name ) );
		}
		
		sql.append( ") VALUES (" );

		for( int i = 0; i < count; i++ ) {
			if( i > 0 )
				sql.append( ", " );
			
			sql.append( "?" );
			
			indexes.add( i );
		}
		
		sql.append( ")" );
		
		return sql.toString();
	}

	/**
	 * WHERE covers the key columns only, or every column when the table's entity is a
	 * KeylessEntity. For a keyless table with columns a and b, it reads DELETE FROM t WHERE a = ?
	 * AND b = ?. If no column qualifies, it throws.
	 */
	private String buildDeleteSql( QueryResult rs, List<Integer> indexes )
			throws Exception
	{
		int count = QueryHelper.getColumnCount( rs );
		
		StringBuilder sql = new StringBuilder();

		dialect.ensureOpen();
		
		String tableName = table.getTableName();
		
		sql.append( "DELETE FROM " )
				.append( dialect.quoteName( tableName ) )
				.append( " WHERE " );

		boolean first = true;
		EntityInstance definition = table.getEntity();
		boolean shouldFilterAll =
				definition != null 
						&& definition instanceof KeylessEntity;
		for( int i = 0; i < count; i++ ) {
			if( !QueryHelper.isPrimaryKey( table, rs, i ) && !shouldFilterAll )
				continue;
			
			if( !first )
				sql.append( " AND " );

			String name = QueryHelper.getColumnName( rs, i );
			sql.append( QueryHelper.quoteColumn( dialect, name ) )
					.append( " = " )
					.append( "?" );
			
			indexes.add( i );

			first = false;
		}
		
		if( first )
			throw MessageFormatter.createException( "QueryException", "Primary keys are required to update cached rows.", new Object[] {} );
		
		return sql.toString();
	}

}
