/*
 * Implements the common JDBC Statement behaviour on top of a connection context. Each execute,
 * executeQuery or executeUpdate call closes the previous statement handle and builds a new one
 * through the connection's statement factory. Query and update calls then check the kind of SQL,
 * and the handle runs with its own parameters. The resulting QueryResult is kept in a field, where
 * getResultSet, getUpdateCount and getMoreResults read it. Batched SQL goes to a separate queue,
 * chosen once from configuration in the constructor. Failures from lower layers are mostly
 * rethrown as BoxSqlException with the original message. Several JDBC options are accepted without
 * effect or report fixed values.
 */
package LorvaNia;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Statement class
 */
public abstract  class BaseStatement //------------------------------------------------------------------
        {

    protected ConnectionContext context; // connection context
    protected ConnectionImpl connection; // connection object
    protected StatementHandle statement; // statement handle
    /**
     * Replaced by each run method and cleared by resetResults. getResultSet wraps it into
     * resultSet only when asked.
     */
    protected QueryResult result; // query result
    protected ResultSet resultSet; // result set object
    protected BatchQueue batch; //JDBC batch used in addBatch() and executeBatch()
    /**
     * Created on the first getGeneratedKeys call and reused by later calls.
     */
    protected GeneratedKeysQuery keysQuery;
    private int maxRows; // Maximum number of rows

    /**
     * Statement constructor
     * 
     * @param context connection context
     */
    // --------------------------------------------------------------------------
    public BaseStatement(ConnectionContext context) throws SQLException {
        // ----------------------------------------------------------------------
        this.context = context;
        // The connection reference is copied once here. isClosed reads the context's field again
        // rather than this copy.
        this.connection = context.connection;
        // Zero is the JDBC value for no row limit.
        this.maxRows = 0;

        //Determine if the driver should exhibit General or Individual specific batching behaviors
        String mode = Configuration.instance.get(ConfigKeys.BatchOperationMode, null);
        // Only the word "General", in any case, selects GeneralBatch. A missing key or any other
        // value falls back to IndividualBatch. The choice holds for the whole life of the
        // statement.
        if(mode != null && mode.equalsIgnoreCase("General")) {
            this.batch = new GeneralBatch(connection);
        } else {
            this.batch = new IndividualBatch(connection);
        }
    }

    // --------------------------------------------------------------------------
    public void addBatch(String sql) throws SQLException {
        // ----------------------------------------------------------------------
        try {
            // SQL is parsed as it is queued, so a parse error comes out of addBatch rather than
            // executeBatch.
            ParsedSql parsed = ParsedSql.parse(sql);
            batch.add(parsed);
        } catch (Exception e) {
            throw new BoxSqlException(ExceptionMessages.getMessage(e));
        }
    }

    // --------------------------------------------------------------------------
    public void cancel() throws SQLException {
        // ----------------------------------------------------------------------
    }

    // --------------------------------------------------------------------------
    public void clearBatch() throws SQLException {
        // ----------------------------------------------------------------------
        try {
            // Any failure from the queue is rethrown as a BoxSqlException carrying its message.
            this.batch.clear();
        } catch (Exception e) {
            throw new BoxSqlException(ExceptionMessages.getMessage(e));
        }
    }

    // --------------------------------------------------------------------------
    public void clearWarnings() throws SQLException {
        // ----------------------------------------------------------------------
    }

    // --------------------------------------------------------------------------
    public void close() throws SQLException {
        // ----------------------------------------------------------------------

        // Close result set
        if (this.result != null) {
            try {
                // If closing the result throws, the method exits before resetResults runs and
                // before the handle is closed.
                this.result.close();
            } catch (Exception e) {
                throw new BoxSqlException(ExceptionMessages.getMessage(e));
            }
        }
        
        // Dropping both the result and its wrapper makes later getResultSet calls return null and
        // getUpdateCount return -1.
        resetResults();


        // Close statement
        if (this.statement != null) {
            try {
                this.statement.close();
            } catch (Exception e) {
                throw new BoxSqlException(ExceptionMessages.getMessage(e));
            }
        }

        // With the handle nulled, a second close or the next execute skips closing it again.
        this.statement = null;

    }

    // --------------------------------------------------------------------------
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        // ----------------------------------------------------------------------
        return execute(sql);
    }

    // --------------------------------------------------------------------------
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        // ----------------------------------------------------------------------
        return execute(sql);
    }

    // --------------------------------------------------------------------------
    public boolean execute(String sql) throws SQLException {
        // ----------------------------------------------------------------------

        // Log
        logQuery("Execute Statement: [" + sql + "]");

        // Execute
        try {
            // The previous handle is closed, with errors ignored, before a new one replaces it.
            // This lets one statement object run many SQL strings in turn.
            closeStatement();
            this.statement = prepareQuery(sql);
            // True only when execution produced a non-null result that is not an EmptyResult.
            return runStatement();
        } catch (Exception e) {
            throw new BoxSqlException(ExceptionMessages.getMessage(e));
        }
    }

    // --------------------------------------------------------------------------
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        // ----------------------------------------------------------------------
        return execute(sql);
    }

    // --------------------------------------------------------------------------
    public int[] executeBatch() throws SQLException {
        // ----------------------------------------------------------------------

        // Execute
        int[] counts = null;
        try {
            // Holds one count per queued statement, as reported by the batch.
            counts = this.batch.execute();
        } catch (Exception e) {
            throw new BoxSqlException(ExceptionMessages.getMessage(e));
        }

        // Check result
        Exception found = null;
        // Every position is checked, so each failed entry is marked EXECUTE_FAILED, while the
        // exception message comes from the first error only. For example, with errors at positions
        // 1 and 3 of four, counts becomes {c0, -3, c2, -3}.
        for (int n = 0, lenN = counts.length; n < lenN; n++) {
            Exception e = this.batch.getError(n);
            if (e != null) {
                if (found == null) {
                    found = e;
                }
                counts[n] = Statement.EXECUTE_FAILED;
            }
        }
        if (found != null) {
            // The adjusted counts travel inside the BatchUpdateException, so callers can still
            // tell which entries ran.
            throw new BatchUpdateException(ExceptionMessages.getMessage(found), counts);
        }
        return counts;
    }

    // --------------------------------------------------------------------------
    public ResultSet executeQuery(String sql) throws SQLException {
        // ----------------------------------------------------------------------

        // Log
        logQuery("Execute Query: [" + sql + "]");

        // Execute
        try {
            closeStatement();
            this.statement = prepareQuery(sql);
            // Validation comes after the handle is built, because it reads the handle's parsed SQL
            // and mode.
            validateSelect();
            return runQuery();
        } catch (Exception e) {
            throw new BoxSqlException(ExceptionMessages.getMessage(e));
        }
    }

    // --------------------------------------------------------------------------
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        // ----------------------------------------------------------------------
        return executeUpdate(sql);
    }

    // --------------------------------------------------------------------------
    public int executeUpdate(String sql) throws SQLException {
        // ----------------------------------------------------------------------

        // Log
        logQuery("Execute Update: [" + sql + "]");

        // Execute
        try {
            closeStatement();
            this.statement = prepareQuery(sql);
            // SELECT is rejected before anything is executed, so no update runs for it.
            validateUpdate();
            // The count comes from the stored result, or 0 when execution returned none.
            return runUpdate();
        } catch (Exception e) {
            throw new BoxSqlException(ExceptionMessages.getMessage(e));
        }
    }

    // --------------------------------------------------------------------------
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        // ----------------------------------------------------------------------
        return executeUpdate(sql);
    }

    // --------------------------------------------------------------------------
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        // ----------------------------------------------------------------------
        return executeUpdate(sql);
    }

    // --------------------------------------------------------------------------
    public Connection getConnection() throws SQLException {
        // ----------------------------------------------------------------------
        return this.context;
    }

    // --------------------------------------------------------------------------
    public int getFetchDirection() throws SQLException {
        // ----------------------------------------------------------------------
        return 0;
    }

    // --------------------------------------------------------------------------
    public int getFetchSize() throws SQLException {
        // ----------------------------------------------------------------------
        return 0;
    }

    // --------------------------------------------------------------------------
    public ResultSet getGeneratedKeys() throws SQLException {
        // ----------------------------------------------------------------------
        
        if (keysQuery == null){
            // Built with the statement's connection, on the first call only.
            keysQuery = new GeneratedKeysQuery(connection);
        }
        
        try{
            // Each call runs the keys query again with a null argument and wraps the fresh result
            // through the context's class factory.
            return this.context.createClassFactory().createResultSet(keysQuery.execute(null), this.context);
        }
        catch(Exception e){
            throw new BoxSqlException(ExceptionMessages.getMessage(e)); 
        } 
    }

    // --------------------------------------------------------------------------
    public int getMaxFieldSize() throws SQLException {
        // ----------------------------------------------------------------------
        return 0;
    }

    // --------------------------------------------------------------------------
    public int getMaxRows() throws SQLException {
        // ----------------------------------------------------------------------
        return this.maxRows;
    }

    // --------------------------------------------------------------------------
    public boolean getMoreResults() throws SQLException {
        // ----------------------------------------------------------------------
        return getMoreResults(-1);
    }

    // --------------------------------------------------------------------------
    public boolean getMoreResults(int flags) throws SQLException {
        // ----------------------------------------------------------------------

        // Close result set
        if (this.result != null) {
            // The current result is closed, but the field keeps its reference.
            try {
                this.result.close();
            } catch (Exception e) {
                throw new BoxSqlException(ExceptionMessages.getMessage(e));
            }
        }

        // Flush
        if (this.connection != null) {
            // Flushes the connection after the result is released.
            this.connection.flush();
        }

        // Always false, so callers see at most one result per execution.
        return false;
    }

    // --------------------------------------------------------------------------
    public int getQueryTimeout() throws SQLException {
        // ----------------------------------------------------------------------
        return 0;
    }

    // --------------------------------------------------------------------------
    public ResultSet getResultSet() throws SQLException {
        // ----------------------------------------------------------------------
        if (this.resultSet == null) {
            // The wrapper is cached after the first call. wrapResult gives null for a missing
            // result or an EmptyResult, and in that case the cache stays empty and each call tries
            // again.
            this.resultSet = wrapResult(this.result);
        }
        return this.resultSet;
    }

    // --------------------------------------------------------------------------
    public int getResultSetConcurrency() throws SQLException {
        // ----------------------------------------------------------------------
        return ResultSet.CONCUR_READ_ONLY;
    }

    // --------------------------------------------------------------------------
    public int getResultSetHoldability() throws SQLException {
        // ----------------------------------------------------------------------
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    // --------------------------------------------------------------------------
    public int getResultSetType() throws SQLException {
        // ----------------------------------------------------------------------
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    // --------------------------------------------------------------------------
    public int getUpdateCount() throws SQLException {
        // ----------------------------------------------------------------------
        if (this.result != null) {
            // Before any execution, or after resetResults, the answer is -1.
            return this.result.getUpdateCount();
        }
        return -1;
    }

    // --------------------------------------------------------------------------
    public SQLWarning getWarnings() throws SQLException {
        // ----------------------------------------------------------------------
        return null;
    }

    // --------------------------------------------------------------------------
    public boolean isClosed() throws SQLException {
        // ----------------------------------------------------------------------
        ConnectionImpl connection = this.context.connection;
        // The context's connection is read on each call, so a context without a connection counts
        // as closed.
        if (connection != null) {
            return !connection.isOpen();
        } else {
            return true;
        }
    }

    // --------------------------------------------------------------------------
    public boolean isPoolable() throws SQLException {
        // ----------------------------------------------------------------------
        return false;
    }

    // --------------------------------------------------------------------------
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // ----------------------------------------------------------------------
        throw new BoxSqlException(MessageFormatter.format("Feature is not supported."));
    }

    // --------------------------------------------------------------------------
    public void setCursorName(String name) throws SQLException {
        // ----------------------------------------------------------------------
    }

    // --------------------------------------------------------------------------
    public void setEscapeProcessing(boolean enable) throws SQLException {
        // ----------------------------------------------------------------------
    }

    // --------------------------------------------------------------------------
    public void setFetchDirection(int direction) throws SQLException {
        // ----------------------------------------------------------------------
    }

    // --------------------------------------------------------------------------
    public void setFetchSize(int rows) throws SQLException {
        // ----------------------------------------------------------------------
    }

    // --------------------------------------------------------------------------
    public void setMaxFieldSize(int max) throws SQLException {
        // ----------------------------------------------------------------------
    }

    // --------------------------------------------------------------------------
    public void setMaxRows(int maxRows) throws SQLException {
        // ----------------------------------------------------------------------
        if (maxRows < 0) {
            // Negative values are rejected, and zero is accepted. For example setMaxRows(-1)
            // throws and setMaxRows(0) stores 0.
            throw new BoxSqlException(
                    MessageFormatter.format("Value out of range: The value must be greater than {0}.", new Object[]{"-1"}));
        }
        this.maxRows = maxRows;
    }

    // --------------------------------------------------------------------------
    public void setPoolable(boolean poolable) throws SQLException {
        throw new BoxSqlException(MessageFormatter.format("Feature is not supported."));
    }

    // --------------------------------------------------------------------------
    public void setQueryTimeout(int seconds) throws SQLException {
        // ----------------------------------------------------------------------
    }

    // --------------------------------------------------------------------------
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // ----------------------------------------------------------------------
        throw new BoxSqlException(MessageFormatter.format("Feature is not supported."));
    }

    // --------------------------------------------------------------------------
    // UTILITY METHODS
    // --------------------------------------------------------------------------

    // --------------------------------------------------------------------------
    QueryResult getResult() throws SQLException {
        // ----------------------------------------------------------------------
        return this.result;
    }

    /**
     * Validation is skipped when the connection is offline or remote. Otherwise SELECT, INSERT,
     * UPDATE, DELETE, or a statement with mode PROCEDURE_MODE is accepted.
     */
    protected void validateSelect() throws SQLException {
        // ----------------------------------------------------------------------
        boolean doValidation = !this.connection.getBoolean("offline", false)
                && !this.connection.isRemote();
        // Parsed SQL and mode come from the handle that prepareQuery set, so this runs only after
        // a handle exists.
        ParsedSql parsed = this.statement.getParsedSql();

        // Validate keywords
        if (doValidation) {
            // The statement passes when the parser found any one of the four clauses, or when the
            // handle is in procedure mode.
            if (parsed.getSelect() == null
                    && parsed.getInsert() == null
                    && parsed.getUpdate() == null
                    && parsed.getDelete() == null
                    && this.statement.getMode() != StatementFactory.PROCEDURE_MODE) {
                throw new BoxSqlException(
                        MessageFormatter.format("executeQuery only accepts the SELECT statement. Use executeUpdate instead."));
            }
        }
    }

    // --------------------------------------------------------------------------
    protected void validateUpdate() throws SQLException {
        // ----------------------------------------------------------------------
        SqlStatementType type = this.statement.getParsedSql().getType();

        // Validate select
        if (this.statement.getParsedSql().isSelect()) {
            // Two checks share one message: isSelect on the parsed SQL, then the parsed statement
            // type below. Either one reporting a SELECT stops the call.
            throw new BoxSqlException(
                    MessageFormatter.format("executeUpdate does not accept SELECT statements. Use executeQuery instead."));
        }

        // Validate statement type
        if (type == SqlStatementType.SELECT) {
            throw new BoxSqlException(
                    MessageFormatter.format("executeUpdate does not accept SELECT statements. Use executeQuery instead."));
        }
    }

    // --------------------------------------------------------------------------
    protected StatementHandle createStatement(ConnectionImpl connection, int mode, String query) throws Exception {
        // ---------------------------------------------------------------------
        StatementHandle result = null;

        // Create statement
        checkOpen();
        // checkOpen runs first, so a closed context never reaches the factory.
        StatementFactory factory = this.connection.getStatementFactory();

        // Without a factory the method returns null. runStatement, runUpdate and runQuery each
        // report a null handle as an invalid query.
        if (factory != null) {
            result = factory.createStatement(connection, mode, query);
        }

        return result;
    }

    // --------------------------------------------------------------------------
    protected void clearParameters() throws SQLException {
        // ---------------------------------------------------------------------
        if (this.statement != null) {
            // Clears the bound parameters of the current handle. With no handle it does nothing.
            this.statement.getParameters().clear();
        }
    }

    // --------------------------------------------------------------------------
    protected StatementHandle prepareQuery(String sql) throws SQLException {
        // ---------------------------------------------------------------------
        StatementHandle statement = null;
        try {
            // Any creation error, including the closed-context check, becomes a BoxSqlException.
            statement = createStatement(this.connection, getMode(), sql);
        } catch (Exception e) {
            throw new BoxSqlException(ExceptionMessages.getMessage(e));
        }

        return statement;
    }

    // --------------------------------------------------------------------------
    protected int getMode() {
        // ----------------------------------------------------------------------
        return 1;
    }

    /**
     * Runs the current handle with its own parameter list and returns the update count.
     */
    protected int runUpdate() throws ApiException {
        // ----------------------------------------------------------------------
        resetResults();
        if (this.statement != null) {

            // Execute the query
            try {
                // The context is checked again right before execution, so a handle prepared
                // earlier does not run once the context is closed.
                checkOpen();
                this.result = statement.execute(this.statement.getParameters());
                return this.result == null ? 0 : this.result.getUpdateCount();
            } catch (Exception e) {
                throw new ApiException("JDBCStatementImpl", ExceptionMessages.getMessage(e));
            }
        } else {
            // The invalid-query message has an empty placeholder in place of the SQL text.
            throw MessageFormatter.format("ExecutionException", "Invalid query [{0}].", new Object[]{""});
        }
    }

    protected boolean runStatement() throws ApiException {
        // ----------------------------------------------------------------------
        resetResults();

        if (this.statement != null) {
            // Execute
            try {
                checkOpen();
                this.result = statement.execute(this.statement.getParameters());
                // An EmptyResult is stored, yet reported as false, the same as a null result.
                if (result instanceof EmptyResult) {
                    return false;
                }
                return this.result != null;
            } catch (Exception e) {
                throw new ApiException("JDBCStatementImpl", ExceptionMessages.getMessage(e));
            }
        } else {
            throw MessageFormatter.format("ExecutionException", "Invalid query [{0}].", new Object[]{""});
        }
    }

    // --------------------------------------------------------------------------
    protected ResultSet runQuery() throws ApiException {
        // ----------------------------------------------------------------------
        ResultSet result = null;
        resetResults();

        if (this.statement != null) {
            // Execute
            try {
                checkOpen();
                this.result = statement.execute(this.statement.getParameters());
                // The cast expects the class factory to produce a ResultSetImpl, and the link lets
                // that result set reach this statement. The resultSet field is not filled here.
                result = this.context.createClassFactory().createResultSet(this.result, this.context);
                ((ResultSetImpl) result).setStatement(this);
            } catch (Exception e) {
                throw new ApiException("ExecutionException", ExceptionMessages.getMessage(e));
            }
        } else {
            throw MessageFormatter.format("ExecutionException", "Invalid query [{0}].", new Object[]{""});
        }

        return result;
    }

    // --------------------------------------------------------------------------
    protected void logQuery(String message) {
        // ----------------------------------------------------------------------
        if (this.connection.getTraceFile().length() > 0 && this.connection.getTraceLevel() >= 5) {
            // SQL text is written only when a trace file is set and the trace level is 5 or
            // higher.
            this.connection.trace(message, 5);
        }
    }

    // --------------------------------------------------------------------------
    protected ResultSet wrapResult(QueryResult queryResult) throws SQLException {
        // ----------------------------------------------------------------------
        ResultSet resultSet = null;
        // Both a null result and an EmptyResult yield a null ResultSet.
        if (queryResult != null && !(queryResult instanceof EmptyResult)) {
            resultSet = this.context.createClassFactory().createResultSet(queryResult, this.context);
        }
        return resultSet;
    }

    public void closeOnCompletion() throws SQLException {
        // Throws the unchecked UnsupportedOperationException rather than a SQLException, as does
        // isCloseOnCompletion below.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isCloseOnCompletion() throws SQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
    /**
     * @return the statement
     */
    public StatementHandle getStatement() {
        // Null before the first execute and after close.
        return statement;
    }


    private void resetResults(){
        // Drops the current result and its result set
        this.result = null;
        // Clearing both fields lets getResultSet build a fresh wrapper for the next result.
        this.resultSet = null;
    }
    
    /**
     * A closed connection handle runs nothing, also a pooled one whose connection stays open.
     */
    private void checkOpen() throws ApiException {
        if (this.context.closed) {
            throw new ApiException("ConnectionException", "The connection is closed.");
        }
    }

    private void closeStatement(){
        // Unlike close, failures here are swallowed, because the handle is about to be replaced.
        if (this.statement != null){
            try{
                this.statement.close();
            }
            catch(Exception e){
                // ignored
            }
        }
        this.statement = null;
    }
}
