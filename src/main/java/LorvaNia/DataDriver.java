/*
 * Declares the operations a connection hands to its data source. ConnectionImpl.open creates the
 * driver, then passes itself to setDatabase before it marks the connection open, so the driver is
 * given its connection before any statement can reach it through getDataDriver.
 */
package LorvaNia;

import java.util.List;

/**
 * The data source under a connection: statements, transactions and schema questions end here.
 * The connection creates its driver in ProviderConnectionImpl.createDataDriver.
 */
public interface DataDriver {

    void setHandler(ConnectionHandler handler);

    ConnectionHandler getHandler();

    SchemaMetaData getMetaData() throws Exception;

    void setDatabase(DriverConnection database);

    /**
     * ConnectionImpl.test throws a ConnectionException when this returns false. Open calls test
     * right after the driver is set up, but only when the connectonopen setting is true, so a
     * source that cannot be reached can then fail the open itself.
     */
    boolean isActive() throws Exception;

    void setAutoCommit(boolean autoCommit) throws Exception;

    void commit() throws Exception;

    void rollback() throws Exception;

    void startTransaction() throws Exception;

    int getIsolation() throws Exception;

    void setIsolation(int value) throws Exception;

    String[] getTableNames() throws Exception;

    TableInfo[] getSchemaTables(String catalog) throws Exception;

    QueryOptions[] getTableIndexes(String catalog, String tableName) throws Exception;

    QueryOptions[] getTableKeys(String catalog, String tableName) throws Exception;

    Column[] getColumns(String catalog, String schema, String table) throws Exception;

    ProcedureInfo[] getProcedures(String database, String schemaPattern) throws Exception;

    PrivilegeInfo[] getColumnPrivileges(String database, String table, String columnNamePattern) throws Exception;

    /** Runs the statement with its bound values (query.getParameters()). */
    QueryResult executeQuery(SqlCommand query) throws Exception;

    QueryResult executeCached(SqlCommand query, List<ParameterBinding> params, int handlerCode) throws Exception;

    void beginBatch() throws Exception;

    void endBatch() throws Exception;

    void flushBatch() throws Exception;

    DataDriver getDelegate() throws Exception;
}
