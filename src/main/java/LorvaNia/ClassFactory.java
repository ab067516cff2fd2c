/*
 * Gives connection code one place to obtain each JDBC object, so an implementation can supply its
 * own classes. All creators except the two parameter-metadata ones take the ConnectionContext the
 * new object belongs to.
 */
package LorvaNia;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Builds the driver's own class for each JDBC interface (BoxJDBCClassFactory).
 */
public interface ClassFactory {

    Statement createStatement(ConnectionContext connection) throws SQLException;

    PreparedStatement createPreparedStatement(String command, ConnectionContext connection) throws SQLException;

    /**
     * Wraps a QueryResult already obtained as a JDBC ResultSet bound to the connection.
     */
    ResultSet createResultSet(QueryResult result, ConnectionContext connection) throws SQLException;

    CallableStatement createCallableStatement(String command, ConnectionContext connection) throws SQLException;

    DatabaseMetaData createDatabaseMetaData(ConnectionContext connection) throws SQLException;

    ResultSetMetaData createResultSetMetaData(ConnectionContext connection, Column[] columns, EntityInstance entity) throws SQLException;

    /**
     * Receives only a count, while the callable variant below is built from CallableMetadata.
     */
    ParameterMetaData createPreparedParameterMetaData(int size) throws SQLException;

    ParameterMetaData createCallableParameterMetaData(CallableMetadata callableMetadata) throws SQLException;
}
