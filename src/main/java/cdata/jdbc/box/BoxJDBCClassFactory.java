/*
 * Maps each JDBC object the core needs to its driver subclass and passes the constructor arguments
 * straight through. BoxConnection calls it to create statements, and BoxResultSet calls it to
 * create its metadata. Every method returns a new instance and keeps no state, so creating a fresh
 * factory for each call, as BoxConnection does, costs only the allocation.
 */
package cdata.jdbc.box;

import LorvaNia.Column;
import LorvaNia.ClassFactory;
import LorvaNia.QueryResult;
import LorvaNia.CallableMetadata;
import LorvaNia.ConnectionContext;
import LorvaNia.EntityInstance;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class BoxJDBCClassFactory implements ClassFactory
{

	/*
	 * Creates classes required for ConnectionContext implementation.
	 */
	@Override
	public Statement createStatement(ConnectionContext connection) throws SQLException
	{
		return new BoxStatement(connection);
	}

	@Override
	public PreparedStatement createPreparedStatement(String command, ConnectionContext connection) throws SQLException
	{
		return new BoxPreparedStatement(command, connection);
	}

	@Override
	public ResultSet createResultSet(QueryResult result, ConnectionContext connection) throws SQLException
	{
		// BoxResultSet later builds its metadata lazily through createResultSetMetaData in this
		// same factory.
		return new BoxResultSet(result, connection);
	}

	@Override
	public CallableStatement createCallableStatement(String command, ConnectionContext connection) throws SQLException
	{
		return new BoxCallableStatement(command, connection);
	}

	@Override
	public DatabaseMetaData createDatabaseMetaData(ConnectionContext connection) throws SQLException
	{
		return new BoxDatabaseMetaData(connection);
	}

	@Override
	public ResultSetMetaData createResultSetMetaData(ConnectionContext connection, Column[] columnList, EntityInstance entity) throws SQLException
	{
		return new BoxResultSetMetaData(connection, columnList, entity);
	}

	@Override
	public ParameterMetaData createPreparedParameterMetaData(int size) throws SQLException
	{
		// size is the prepared statement's parameter count.
		return new BoxPreparedParameterMetaData(size);
	}

	@Override
	public ParameterMetaData createCallableParameterMetaData(CallableMetadata callableMetadata) throws SQLException
	{
		return new BoxCallableParameterMetaData(callableMetadata);
	}
	
}
