/*
 * Answers JDBC metadata questions for one ConnectionContext. Catalog, schema, table, column,
 * column privilege, primary key, procedure and procedure column lists come from the connection's
 * SchemaMetaData. Every other list is an empty QueryResult built by SchemaMetaData.result. Each
 * list passes through rows(), which reads the QueryResult, turns any failure into a
 * BoxSqlException, and then has the connection's class factory wrap the result as a ResultSet.
 * Capability flags, terms and limits are fixed constants. Database version numbers repeat the
 * driver version methods, which this abstract class leaves to its subclass.
 */
package LorvaNia;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The DatabaseMetaData of a connection. Tables, columns, keys, column privileges and procedures
 * come from the connection's DataDriver (SchemaMetaData); the other lists are empty. The
 * driver's subclass gives the product and version names.
 */
public abstract class DatabaseMetaDataImpl implements DatabaseMetaData {

    /**
     * Source of the schema metadata, the URL, the read-only flag and the driver. It also builds
     * every returned ResultSet, and getConnection hands it back as the JDBC Connection.
     */
    protected final ConnectionContext connection;

    public DatabaseMetaDataImpl(ConnectionContext connection) {
        this.connection = connection;
    }

    /**
     * A deferred read whose read() may throw any Exception. This lets the lambdas below call
     * schema(), which declares a checked Exception, while rows() alone decides how failures
     * surface.
     */
    private interface Rows {
        QueryResult read() throws Exception;
    }

    /**
     * Looked up again on every list call rather than kept in a field. Any exception from
     * getMetaData is raised inside a Rows lambda, so rows() converts it like any other read
     * failure.
     */
    private SchemaMetaData schema() throws Exception {
        return connection.impl.getMetaData();
    }

    /**
     * Only the read sits inside the try. An exception from the read, checked or unchecked, becomes
     * a BoxSqlException carrying ExceptionMessages' text. A failure while building the ResultSet
     * propagates unchanged as an SQLException.
     */
    private ResultSet rows(Rows rows) throws SQLException {
        QueryResult result;
        try {
            result = rows.read();
        } catch (Exception e) {
            throw new BoxSqlException(ExceptionMessages.getMessage(e));
        }
        // A new class factory is requested for each call. The result set is tied to this
        // connection, so it is built only after the read has succeeded.
        return connection.createClassFactory().createResultSet(result, connection);
    }

    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        return false;
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        return true;
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return false;
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return false;
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return false;
    }

    @Override
    public boolean deletesAreDetected(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return false;
    }

    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return false;
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String namePattern, String columnNamePattern) throws SQLException {
        // An empty row list with no column names is passed to SchemaMetaData.result. Callers
        // always get a result with no rows, whatever the patterns are. The same form serves every
        // list this class does not take from SchemaMetaData.
        return rows(() -> SchemaMetaData.result(new ArrayList<Object[]>()));
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schemaPattern, String namePattern, int scope, boolean nullable) throws SQLException {
        return rows(() -> SchemaMetaData.result(new ArrayList<Object[]>()));
    }

    @Override
    public String getCatalogSeparator() throws SQLException {
        return ".";
    }

    @Override
    public String getCatalogTerm() throws SQLException {
        return "catalog";
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        // Passed straight through. The catalogs are whatever the connection's SchemaMetaData
        // reports.
        return rows(() -> schema().getCatalogs());
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        return rows(() -> SchemaMetaData.result(new ArrayList<Object[]>()));
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schemaPattern, String namePattern, String columnNamePattern) throws SQLException {
        // The catalog and the three patterns go to SchemaMetaData untouched. Pattern matching and
        // escaping are decided there, not here.
        return rows(() -> schema().getColumnPrivileges(catalog, schemaPattern, namePattern, columnNamePattern));
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String namePattern, String columnNamePattern) throws SQLException {
        // Like the other pass-through lists, a failure inside getColumns reaches the caller as a
        // BoxSqlException built in rows().
        return rows(() -> schema().getColumns(catalog, schemaPattern, namePattern, columnNamePattern));
    }

    @Override
    public Connection getConnection() throws SQLException {
        return connection;
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        return rows(() -> SchemaMetaData.result(new ArrayList<Object[]>()));
    }

    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        // The database is reported with the driver's own version numbers, so both always agree.
        return getDriverMajorVersion();
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        return getDriverMinorVersion();
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        // Matches supportsTransactions returning false and supportsTransactionIsolationLevel
        // accepting only TRANSACTION_NONE.
        return Connection.TRANSACTION_NONE;
    }

    @Override
    public String getDriverName() throws SQLException {
        // Gives the fully qualified class name of the driver object, or null when the connection
        // has no driver. getDriver is called twice, once for the test and once for the name.
        return connection.getDriver() == null ? null : connection.getDriver().getClass().getName();
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schemaPattern, String namePattern) throws SQLException {
        return rows(() -> SchemaMetaData.result(new ArrayList<Object[]>()));
    }

    @Override
    public String getExtraNameCharacters() throws SQLException {
        return "";
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String namePattern, String columnNamePattern) throws SQLException {
        return rows(() -> SchemaMetaData.result(new ArrayList<Object[]>()));
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String namePattern) throws SQLException {
        return rows(() -> SchemaMetaData.result(new ArrayList<Object[]>()));
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException {
        // Identifiers are quoted with a double quote character.
        return "\"";
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schemaPattern, String namePattern) throws SQLException {
        return rows(() -> SchemaMetaData.result(new ArrayList<Object[]>()));
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schemaPattern, String namePattern, boolean unique, boolean approximate) throws SQLException {
        return rows(() -> SchemaMetaData.result(new ArrayList<Object[]>()));
    }

    @Override
    public int getJDBCMajorVersion() throws SQLException {
        // Reported as JDBC 4.0 together with getJDBCMinorVersion.
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        // Under JDBC, a zero from these getMax methods means no limit or an unknown limit. Every
        // limit here returns zero.
        return 0;
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxConnections() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxIndexLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxRowSize() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxStatementLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxStatements() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxTableNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxUserNameLength() throws SQLException {
        return 0;
    }

    @Override
    public String getNumericFunctions() throws SQLException {
        return "";
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schemaPattern, String namePattern) throws SQLException {
        // The primary key list is one of the few lists read from SchemaMetaData rather than
        // returned empty.
        return rows(() -> schema().getPrimaryKeys(catalog, schemaPattern, namePattern));
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String namePattern, String columnNamePattern) throws SQLException {
        // Procedure columns come from SchemaMetaData, in line with supportsStoredProcedures
        // returning true.
        return rows(() -> schema().getProcedureColumns(catalog, schemaPattern, namePattern, columnNamePattern));
    }

    @Override
    public String getProcedureTerm() throws SQLException {
        return "procedure";
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String namePattern) throws SQLException {
        return rows(() -> schema().getProcedures(catalog, schemaPattern, namePattern));
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String namePattern, String columnNamePattern) throws SQLException {
        return rows(() -> SchemaMetaData.result(new ArrayList<Object[]>()));
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        // Agrees with supportsResultSetHoldability, which accepts only CLOSE_CURSORS_AT_COMMIT.
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    @Override
    public String getSQLKeywords() throws SQLException {
        // Two keywords, as one comma-separated string with no spaces.
        return "EXEC,LIMIT";
    }

    @Override
    public int getSQLStateType() throws SQLException {
        // sqlStateSQL is the DatabaseMetaData constant that reports SQLSTATE values in the SQL
        // standard form.
        return sqlStateSQL;
    }

    @Override
    public String getSchemaTerm() throws SQLException {
        return "schema";
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        // Does the same as getSchemas(null, null). Null catalog and pattern mean not narrowing by
        // them, and SchemaMetaData decides how to treat the nulls.
        return rows(() -> schema().getSchemas(null, null));
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        return rows(() -> schema().getSchemas(catalog, schemaPattern));
    }

    @Override
    public String getSearchStringEscape() throws SQLException {
        return "\\";
    }

    @Override
    public String getStringFunctions() throws SQLException {
        return "FORMAT";
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String namePattern) throws SQLException {
        return rows(() -> SchemaMetaData.result(new ArrayList<Object[]>()));
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String namePattern) throws SQLException {
        return rows(() -> SchemaMetaData.result(new ArrayList<Object[]>()));
    }

    @Override
    public String getSystemFunctions() throws SQLException {
        return "";
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String namePattern) throws SQLException {
        return rows(() -> SchemaMetaData.result(new ArrayList<Object[]>()));
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        // The list is built before the lambda so the lambda can capture it as an effectively final
        // local.
        List<Object[]> types = new ArrayList<Object[]>();
        types.add(new Object[]{"TABLE"});
        types.add(new Object[]{"VIEW"});
        // Gives two rows, TABLE and VIEW, in one column named TABLE_TYPE.
        return rows(() -> SchemaMetaData.result(types, "TABLE_TYPE"));
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String namePattern, String[] types) throws SQLException {
        return rows(() -> schema().getTables(catalog, schemaPattern, namePattern, types));
    }

    @Override
    public String getTimeDateFunctions() throws SQLException {
        return "";
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        // the types the columns are given (SchemaUtils), by DATA_TYPE; WHERE takes only the basic comparisons
        List<Object[]> types = new ArrayList<Object[]>();
        // Each of the eight types adds one row. The row order follows this array, so BIGINT comes
        // first and TIMESTAMP last.
        for (int type : new int[]{Types.BIGINT, Types.DECIMAL, Types.INTEGER, Types.DOUBLE, Types.VARCHAR, Types.BOOLEAN, Types.DATE, Types.TIMESTAMP}) {
            // Text and date types take a single quote as both literal prefix and suffix. Numbers
            // and BOOLEAN take null for both. For example, the VARCHAR row holds "'" at positions
            // four and five.
            String quote = type == Types.VARCHAR || type == Types.DATE || type == Types.TIMESTAMP ? "'" : null;
            // The 18 values are positional and must line up one for one with the 18 names below.
            // PRECISION is null, NULLABLE is typeNullable, CASE_SENSITIVE is false, SEARCHABLE is
            // typePredBasic, and NUM_PREC_RADIX is the last value, 10.
            types.add(new Object[]{ResultSetMetaDataImpl.typeName(type), type, null, quote, quote, null, typeNullable, false,
                    typePredBasic, false, false, false, null, null, null, null, null, 10});
        }
        // The names with a leading '#' are exactly the positions holding an int or a null in place
        // of an int. Adding or reordering a name needs the same change in the row array above.
        return rows(() -> SchemaMetaData.result(types, "TYPE_NAME", "#DATA_TYPE", "#PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX",
                "CREATE_PARAMS", "#NULLABLE", "CASE_SENSITIVE", "#SEARCHABLE", "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE", "AUTO_INCREMENT",
                "LOCAL_TYPE_NAME", "#MINIMUM_SCALE", "#MAXIMUM_SCALE", "#SQL_DATA_TYPE", "#SQL_DATETIME_SUB", "#NUM_PREC_RADIX"));
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String namePattern, int[] types) throws SQLException {
        return rows(() -> SchemaMetaData.result(new ArrayList<Object[]>()));
    }

    @Override
    public String getURL() throws SQLException {
        // Delegated to the connection on each call, so the URL is whatever the connection holds
        // then.
        return connection.getUrl();
    }

    @Override
    public String getUserName() throws SQLException {
        // The user name is always the empty string, never null.
        return "";
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schemaPattern, String namePattern) throws SQLException {
        return rows(() -> SchemaMetaData.result(new ArrayList<Object[]>()));
    }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException {
        return true;
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        // Read from the connection on each call, so a later change to the connection's read-only
        // flag shows here.
        return connection.isReadOnly();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // True for this object's class and for any superclass or interface it implements,
        // DatabaseMetaData included. Checks the object itself, not a wrapped one.
        return iface.isInstance(this);
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        return false;
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        // Any arithmetic with a null operand is reported to give null.
        return true;
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        return false;
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        return false;
    }

    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        return false;
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        // Of the four null-ordering answers, only sorted-low is true.
        return true;
    }

    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        // Together with supportsMixedCaseIdentifiers returning false, this is the JDBC way of
        // saying identifiers keep their written case but are compared without regard to case. The
        // quoted form below says the same.
        return true;
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return true;
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        // Batch updates are the only kind of bulk execution reported as supported.
        return true;
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsConvert() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        return false;
    }

    /**
     * Generated keys are reported as available even though generatedKeyAlwaysReturned is false.
     */
    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsGroupBy() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException {
        // Named parameters are reported as supported, in line with supportsStoredProcedures.
        return true;
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsOuterJoins() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsResultSetConcurrency(int catalog, int schemaPattern) throws SQLException {
        // The first argument is compared with a result set type and the second with a concurrency.
        // Only TYPE_FORWARD_ONLY with CONCUR_READ_ONLY gives true. For example,
        // TYPE_SCROLL_INSENSITIVE with CONCUR_READ_ONLY gives false.
        return catalog == ResultSet.TYPE_FORWARD_ONLY && schemaPattern == ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public boolean supportsResultSetHoldability(int catalog) throws SQLException {
        // The argument is compared with a holdability constant. Only CLOSE_CURSORS_AT_COMMIT, the
        // value getResultSetHoldability reports, gives true.
        return catalog == ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public boolean supportsResultSetType(int catalog) throws SQLException {
        // The argument is compared with a result set type, and only forward-only gives true. This
        // matches the concurrency check above.
        return catalog == ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public boolean supportsSavepoints() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return false;
    }

    /**
     * Matches getProcedures and getProcedureColumns, both of which read from SchemaMetaData.
     */
    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        // Only TRANSACTION_NONE is accepted, the same level getDefaultTransactionIsolation
        // reports.
        return level == Connection.TRANSACTION_NONE;
    }

    @Override
    public boolean supportsTransactions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsUnion() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsUnionAll() throws SQLException {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwrapping yields this object only, cast to the requested interface or class. No wrapped
        // delegate is searched.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        // Any other class raises a BoxSqlException, so callers should test with isWrapperFor
        // first.
        throw new BoxSqlException(MessageFormatter.format("Feature is not supported."));
    }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        return false;
    }

    @Override
    public boolean usesLocalFiles() throws SQLException {
        // No local files are reported, either per table or in general.
        return false;
    }
}
