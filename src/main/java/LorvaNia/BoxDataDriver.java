package LorvaNia;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The live DataDriver: Box. Table T is the script T.rsd of RsbScriptCatalog.forBox(), or of the
 * folder in the Location setting. Its attr elements are the columns (other:outputname the name a
 * caller sees, other:xpath the path in the JSON reply), its input elements the pseudo-columns; its
 * rsb:set values (XPath, XPathByID, SearchTable, SearchTableCrit, operationName) and the op of its
 * rsb:call for the method (GET for SELECT, POST for INSERT, MERGE for UPDATE, DELETE) say what
 * runs. A SELECT reads the rows the URL of QueryUrlBuilder gives, filters them in memory by the
 * whole WHERE, and (SupportEnhancedSQL, by default) runs the SELECT over them in a
 * CachedDataConnection that is dropped after the query.
 */
public class BoxDataDriver implements DataDriver {

    private static final String CATALOG = "Box";
    private static final String SCHEMA = "Box";
    private static final String SYS_DATA = "Sys_Data";
    /** The URL key of a column: its other:urlname, else its name. */
    private static final String URL_NAME = "other:urlname";
    /** Each column's own name (the attr's name), which QueryUrlBuilder sends conditions under. */
    private static final String OWN_NAME = "other:internalcolumnname";

    private ConnectionImpl connection;
    private ConnectionHandler handler;
    /** Parsed scripts by upper-cased file name. */
    private final Hashtable<String, BoxScript> scripts = new Hashtable<String, BoxScript>();
    /** LastResultInfo: the rows the last INSERT (or batch of them) made, for getGeneratedKeys. */
    private final CachedDataConnection lastResult = new CachedDataConnection(null);
    private boolean inBatch;

    @Override
    public void setHandler(ConnectionHandler handler) {
        this.handler = handler;
    }

    @Override
    public ConnectionHandler getHandler() {
        return handler;
    }

    @Override
    public SchemaMetaData getMetaData() throws Exception {
        return connection.getMetaData();
    }

    @Override
    public void setDatabase(DriverConnection database) {
        this.connection = (ConnectionImpl) database;
        lastResult.setDatabase(database);
    }

    /** Runs Sys_Connect: true, or Box's error. */
    @Override
    public boolean isActive() throws Exception {
        boxadoTestConnection();
        return true;
    }

    /** Box has no transactions: each statement is sent as it runs. */
    @Override
    public void setAutoCommit(boolean autoCommit) {
    }

    @Override
    public void commit() {
    }

    @Override
    public void rollback() {
    }

    @Override
    public void startTransaction() {
    }

    @Override
    public int getIsolation() {
        return java.sql.Connection.TRANSACTION_NONE;
    }

    @Override
    public void setIsolation(int value) {
    }

    /** The tables of the scripts (not the Sys_ ones), only those named in Tables when it is set. */
    @Override
    public String[] getTableNames() throws Exception {
        List<String> names = new ArrayList<String>();
        String[] wanted = StringUtils.tokenize(connection.getProperty("tables"), ",");
        for (String file : scriptNames(".rsd")) {
            String title = script(file).title;
            boolean listed = wanted.length == 0;
            for (String w : wanted) {
                listed |= w.equalsIgnoreCase(title);
            }
            if (listed && !title.toLowerCase().startsWith("sys_")) {
                names.add(title);
            }
        }
        java.util.Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names.toArray(new String[names.size()]);
    }

    @Override
    public TableInfo[] getSchemaTables(String catalog) throws Exception {
        String[] names = getTableNames();
        TableInfo[] tables = new TableInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            tables[i] = new TableInfo(CATALOG, SCHEMA, names[i], "TABLE", table(names[i]).description);
        }
        return tables;
    }

    @Override
    public QueryOptions[] getTableIndexes(String catalog, String tableName) {
        return new QueryOptions[0];
    }

    @Override
    public QueryOptions[] getTableKeys(String catalog, String tableName) throws Exception {
        List<QueryOptions> keys = new ArrayList<QueryOptions>();
        for (Column c : table(tableName).getColumns()) {
            if (c.isKey()) {
                QueryOptions key = new QueryOptions();
                key.setOption("ColumnName", c.getName());
                key.setOption("KeyName", "PK_" + tableName);
                keys.add(key);
            }
        }
        return keys.toArray(new QueryOptions[keys.size()]);
    }

    @Override
    public Column[] getColumns(String catalog, String schema, String table) throws Exception {
        List<Column> columns = new ArrayList<Column>(java.util.Arrays.asList(table(table).getColumns()));
        if (connection.getBoolean("pseudocolumns", false)) {
            // PseudoColumns: the script's pseudo-columns (its inputs but Rows@Next and *) follow its columns.
            for (Column c : table(table).urlColumns().getColumns()) {
                if (c.isSpecial()) {
                    columns.add(c);
                }
            }
        }
        return CachedTable.columns(connection, table, columns.toArray(new Column[columns.size()]));
    }

    /**
     * The .rsb scripts, named by their operationName (else their title), with their inputs and
     * then their outputs (read-only) as parameters.
     */
    @Override
    public ProcedureInfo[] getProcedures(String database, String schemaPattern) throws Exception {
        List<ProcedureInfo> procedures = new ArrayList<ProcedureInfo>();
        for (String file : scriptNames(".rsb")) {
            BoxScript s = script(file);
            List<Column> parameters = new ArrayList<Column>(java.util.Arrays.asList(s.inputColumns()));
            for (Object d : s.getOutputs()) {
                Column output = s.column((ColumnDefinition) d, true, false);
                output.setReadOnly(true);
                parameters.add(output);
            }
            procedures.add(new ProcedureInfo(CATALOG, SCHEMA, StringUtils.defaultIfEmpty(s.sets.get("operationname"), s.title), s.description,
                    parameters.toArray(new Column[parameters.size()])));
        }
        return procedures.toArray(new ProcedureInfo[procedures.size()]);
    }

    @Override
    public PrivilegeInfo[] getColumnPrivileges(String database, String table, String columnNamePattern) {
        return new PrivilegeInfo[0];
    }

    @Override
    public QueryResult executeQuery(SqlCommand query) throws Exception {
        ParsedSql pq = query.getParsedSql();
        if (pq.getExec() != null) {
            return boxadoExecuteOperation(pq.getExec());
        }
        if (pq.getSelect() != null && GeneratedKeysQuery.TABLE.equalsIgnoreCase(pq.getSelect().getTableName())) {
            return lastResult.executeCached(query, null, CachedDataConnection.cacheLookupCode);
        }
        EntityInstance statement = pq.getSelect() != null ? pq.getSelect() : pq.getInsert() != null ? pq.getInsert()
                : pq.getUpdate() != null ? pq.getUpdate() : pq.getDelete();
        if (statement == null) {
            throw new ApiException("ExecuteException", "The {0} statement is not supported by Box.", pq.getType());
        }
        BoxScript t = table(statement.getTableName());
        String method = pq.getSelect() != null ? "GET" : pq.getInsert() != null ? "POST" : pq.getUpdate() != null ? "MERGE" : "DELETE";
        String op = t.op(method);
        if (op == null) {
            throw new ApiException("ExecuteException", "The table {0} does not support the {1} statement.", t.title, pq.getType());
        }
        if (SYS_DATA.equalsIgnoreCase(t.title)) {
            // The statement runs on the table its Table pseudo-column names.
            t = sysDataTarget(statement);
            TableReference sysData = statement.table;
            statement.table = new TableReference(null, null, t.title);
            try {
                return run(query, t, op);
            } finally {
                statement.table = sysData;
            }
        }
        return run(query, t, op);
    }

    private QueryResult run(SqlCommand query, BoxScript t, String op) throws Exception {
        ParsedSql pq = query.getParsedSql();
        connection.log("Box " + op + ": " + t.title, 3);
        if (op.equals("boxadoInsert")) {
            return boxadoInsert(t, pq.getInsert());
        } else if (op.equals("boxadoUpdate")) {
            return boxadoUpdate(t, pq.getUpdate());
        } else if (op.equals("boxadoDelete")) {
            return boxadoDelete(t, pq.getDelete());
        }
        return select(query, t, op);
    }

    /** Only LastResultInfo, which the Box driver keeps itself, is run here. */
    @Override
    public QueryResult executeCached(SqlCommand query, List<ParameterBinding> params, int handlerCode) throws Exception {
        return lastResult.executeCached(query, params, handlerCode);
    }

    /** The INSERTs of a batch keep every row they make in LastResultInfo. */
    @Override
    public void beginBatch() throws Exception {
        lastResult.clearCache();
        inBatch = true;
    }

    @Override
    public void endBatch() {
        inBatch = false;
    }

    @Override
    public void flushBatch() {
    }

    @Override
    public DataDriver getDelegate() {
        return null;
    }

    // ---- statements ----

    /**
     * The procedures (.rsb scripts, chosen by their operationName: DownloadFile, UploadFile, ...)
     * are run here.
     */
    private QueryResult boxadoExecuteOperation(ExecStatement exec) throws Exception {
        BoxScript s = script(exec.getTableName() + ".rsb");
        if (s == null) {
            throw new ApiException("ExecuteException", "The procedure [{0}] was not found.", exec.getTableName());
        }
        return BoxProcedures.execute(s.sets.get("operationname"), s, exec, connection);
    }

    private QueryResult select(SqlCommand query, BoxScript t, String op) throws Exception {
        SelectStatement select = query.getParsedSql().getSelect();
        List<JsonObject> rows;
        if (op.equals("boxadoListTables")) {
            rows = boxadoListTables();
        } else if (op.equals("boxadoListColumns")) {
            rows = boxadoListColumns(equalities(select.getWhere(), t.urlColumns(), OWN_NAME).get("tablename"));
        } else if (op.equals("boxadoTestConnection")) {
            boxadoTestConnection();
            rows = new ArrayList<JsonObject>();
        } else {
            rows = CachedTable.select(connection, query, t.getColumns(), () -> boxadoSelect(t, select));
        }
        if (t.getColumns().length == 0) {
            return new EntityQueryResult(select, new Column[0], new ArrayList<Object[]>());
        }

        List<JsonObject> matching = matching(query.getParsedSql(), select, t, rows);

        if (!connection.getBoolean("supportenhancedsql", true)) {
            if (select.isAggregate()) {
                throw new ApiException("ExecuteException", "Aggregate functions need SupportEnhancedSQL=true.");
            }
            return new RowListResult(matching, select, connection, null);
        }
        CachedDataConnection cache = new CachedDataConnection(null);
        cache.setDatabase(connection);
        load(cache, select.getTableName(), t.getColumns(), matching);
        // The rows are filtered already: the cache's own WHERE test (equality only) is not run.
        ConditionExpression where = select.where;
        select.where = null;
        try {
            return cache.executeCached(query, null, CachedDataConnection.cacheLookupCode);
        } finally {
            select.where = where;
            cache.clearCache();
        }
    }

    /**
     * The rows that the whole WHERE matches: that of the SELECT, read in the context of the
     * statement (owner) whose WHERE it is.
     */
    private List<JsonObject> matching(ParsedSql pq, EntityInstance owner, BoxScript t, List<JsonObject> rows) throws Exception {
        SelectStatement select = pq.getSelect();
        Hashtable<String, ColumnCatalog> tableMap = new Hashtable<String, ColumnCatalog>();
        tableMap.put(select.getTableName().toLowerCase(), new ColumnCatalog(t.getColumns()));
        VariableResolver variables = new VariableResolver(connection);
        variables.resolve(pq, tableMap);
        EvaluationContext context = new EvaluationContext(connection, variables, null, null, select.getTableName(), tableMap);
        select.setContext(context);
        owner.setContext(context);
        List<JsonObject> matching = new ArrayList<JsonObject>();
        for (JsonObject row : rows) {
            context.setRow(row);
            if (select.getWhere() == null || matches(select.getWhere(), t)) {
                matching.add(row);
            }
        }
        return matching;
    }

    /**
     * How many rows the whole WHERE of an UPDATE or DELETE matches, read and tested as a SELECT of
     * the table with that WHERE reads and tests them.
     */
    private int matching(BoxScript t, EntityInstance statement) throws Exception {
        ParsedSql read = ParsedSql.parse("SELECT * FROM [" + t.title + "]");
        read.getSelect().where = statement.getWhere();
        return matching(read, statement, t, boxadoSelect(t, read.getSelect())).size();
    }

    /**
     * A condition on a pseudo-column (an input of the script) went to Box and is not tested on
     * the rows; the others are.
     */
    private boolean matches(ComplexInstance condition, BoxScript t) {
        if (condition instanceof BinaryExpression) {
            BinaryExpression b = (BinaryExpression) condition;
            return b.getOperator() == LogicalOperator.And ? matches(b.getLeft(), t) && matches(b.getRight(), t)
                    : matches(b.getLeft(), t) || matches(b.getRight(), t);
        }
        if (condition instanceof ComparisonExpression) {
            Column c = FilterUtils.findColumn(StringUtils.valueOrDefault(((ComparisonExpression) condition).getColumnName(), ""), t.urlColumns());
            if (c != null && c.isSpecial()) {
                return true;
            }
        }
        return Boolean.TRUE.equals(ConditionExpression.truth(condition.evaluate()));
    }

    /** CREATE TABLE (unless the table is there) and one INSERT per row, the values bound as parameters. */
    private void load(CachedDataConnection cache, String name, Column[] columns, List<JsonObject> rows) throws Exception {
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS [" + name + "] (");
        StringBuilder insert = new StringBuilder("INSERT INTO [" + name + "] (");
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            String sep = i == 0 ? "" : ", ";
            create.append(sep).append('[').append(columns[i].getName()).append("] ").append(columns[i].getProperty("xs:type"));
            insert.append(sep).append('[').append(columns[i].getName()).append(']');
            values.append(sep).append('?');
        }
        cache.executeCached(new StatementHandle(connection, 0, ParsedSql.parse(create.append(')').toString())), null,
                CachedDataConnection.cacheLookupCode);
        if (columns.length == 0) {
            return;
        }
        ParsedSql ins = ParsedSql.parse(insert.append(") VALUES (").append(values).append(')').toString());
        StatementHandle handle = new StatementHandle(connection, 0, ins);
        for (JsonObject row : rows) {
            for (int i = 0; i < columns.length; i++) {
                ins.setParameter(i + 1, row.get(columns[i].getName()));
            }
            cache.executeCached(handle, null, CachedDataConnection.cacheLookupCode);
        }
    }

    /** The rows of the table from Box, named by column, for the SELECT's WHERE, with paging. */
    private List<JsonObject> boxadoSelect(BoxScript t, SelectStatement select) throws Exception {
        Hashtable<String, String> keys = equalities(select.getWhere(), t.urlColumns(), URL_NAME);
        Hashtable<String, String> inputs = equalities(select.getWhere(), t.urlColumns(), OWN_NAME);
        JsonObject criteria = RowFactory.createRow();
        for (String name : inputs.keySet()) {
            criteria.setString(name, inputs.get(name));
        }
        PathTemplates.validateSearch(criteria, t.title);
        QueryUrlBuilder builder = new QueryUrlBuilder(select, t.urlColumns(), SqlStatementType.SELECT, null);
        boolean search = (keys.containsKey("query") || keys.containsKey("name")) && !keys.containsKey("id");
        if (StringUtils.toBoolean(t.sets.get("searchtable"), false) && search) {
            builder.setUseRawUrl(true);
            builder.setRawUrl(t.sets.get("searchtablecrit"));
        }
        String url = builder.build();
        String id = keys.get("id");
        String path = url.indexOf('?') < 0 ? url : url.substring(0, url.indexOf('?'));
        boolean byId = id != null && (path.endsWith("/" + StringUtils.urlEncode(id)) || path.endsWith("/" + StringUtils.urlEncode(id) + "/trash"));
        String xpath = byId ? t.sets.get("xpathbyid") : t.sets.get("xpath");

        ResponseContext response = context(t, url, "GET", null, xpath);
        // Rows past the LIMIT are not read, unless the WHERE or an aggregate needs them all.
        if (select.getWhere() == null && !select.isAggregate() && select.getLimit() >= 0) {
            response.setParameter("limit", String.valueOf(select.getLimit()));
        }
        for (Column c : t.urlColumns().getColumns()) {
            if (c.isSpecial() && inputs.containsKey(c.getName().toLowerCase())) {
                response.setParameter(c.getName().toLowerCase(), inputs.get(c.getName().toLowerCase()));
            }
        }
        BoxPager.readAll(response);

        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject item : response.getResults()) {
            JsonObject row = t.toRow(item);
            for (Column c : t.getColumns()) {
                String given = inputs.get(c.getProperty(OWN_NAME).toLowerCase());
                if (row.get(c.getName()) == null && given != null && "true".equalsIgnoreCase(c.getProperty("other:mirrortooutput"))) {
                    row.setString(c.getName(), given);
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private QueryResult boxadoInsert(BoxScript t, InsertStatement insert) throws Exception {
        String url = new QueryUrlBuilder(insert, t.urlColumns(), SqlStatementType.INSERT, null).build();
        List<JsonObject> made = send(t, url, "POST", body(t, insert.getParameters(), true));
        if (!inBatch) {
            lastResult.clearCache();
        }
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (JsonObject item : made) {
            rows.add(t.toRow(item));
        }
        load(lastResult, GeneratedKeysQuery.TABLE, t.getColumns(), rows);
        return new EmptyResult(made.size());
    }

    private QueryResult boxadoUpdate(BoxScript t, UpdateStatement update) throws Exception {
        String url = new QueryUrlBuilder(update, t.urlColumns(), SqlStatementType.UPDATE, null).build();
        if (matching(t, update) == 0) {
            return new EmptyResult(0);
        }
        return new EmptyResult(send(t, url, "PUT", body(t, update.getParameters(), false)).size());
    }

    /** Box answers a DELETE with no body: one row deleted, unless it gave an error; none when no row matches the WHERE. */
    private QueryResult boxadoDelete(BoxScript t, DeleteStatement delete) throws Exception {
        String url = new QueryUrlBuilder(delete, t.urlColumns(), SqlStatementType.DELETE, null).build();
        if (matching(t, delete) == 0) {
            return new EmptyResult(0);
        }
        send(t, url, "DELETE", null);
        CachedTable.deleted(connection, delete, t.getColumns(), equalities(delete.getWhere(), new ColumnCatalog(t.getColumns()), ""));
        return new EmptyResult(1);
    }

    /** Sys_Tables: a row for each table. */
    private List<JsonObject> boxadoListTables() throws Exception {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (String name : getTableNames()) {
            JsonObject row = RowFactory.createRow();
            row.setString("Id", name);
            row.setString("SchemaName", SCHEMA);
            row.setString("CatalogName", CATALOG);
            row.setString("Type", "TABLE");
            row.setString("TableName", name);
            rows.add(row);
        }
        return rows;
    }

    /** Sys_TableColumns: a row for each column of the table, or of every table when none is named. */
    private List<JsonObject> boxadoListColumns(String tableName) throws Exception {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (String name : tableName == null ? getTableNames() : new String[]{tableName}) {
            for (Column c : table(name).getColumns()) {
                JsonObject row = RowFactory.createRow();
                row.setString("ColumnName", c.getName());
                row.setString("IsKey", String.valueOf(c.isKey()));
                row.setString("SystemDataType", c.getProperty("xs:type"));
                row.setString("IsReadOnly", String.valueOf(c.isReadOnly()));
                row.setString("IsNullable", String.valueOf(c.isNullable()));
                row.setString("IsDBGenerated", String.valueOf(c.isKey() && c.isReadOnly()));
                row.setString("Description", c.getDescription());
                rows.add(row);
            }
        }
        return rows;
    }

    /** Sys_Connect: asks Box who the token's user is. */
    private void boxadoTestConnection() throws Exception {
        send(table("Sys_Connect"), "https://api.box.com/2.0/users/me?fields=id", "GET", null);
    }

    /** Sys_Data: the table named by its Table pseudo-column, which then takes the statement. */
    private BoxScript sysDataTarget(EntityInstance statement) throws Exception {
        String name = null;
        for (Parameter p : statement.getParameters()) {
            if ("Table".equalsIgnoreCase(p.getName()) && p.getValue() != null) {
                name = p.getValue().asString(null);
            }
        }
        if (name == null) {
            name = equalities(statement.getWhere(), table(SYS_DATA).urlColumns(), OWN_NAME).get("table");
        }
        if (name == null) {
            throw new ApiException("ExecuteException", "Sys_Data needs the Table to read, such as WHERE Table = 'Files'.");
        }
        return table(name).withInput("Table");
    }

    // ---- requests ----

    private ResponseContext context(BoxScript t, String url, String method, String body, String xpath) throws ApiException {
        ResponseContext response = new ResponseContext();
        response.setParameter("url", url);
        response.setParameter("requesttype", method);
        response.setParameter("accesstoken", connection.getProperty("oauthaccesstoken"));
        response.setParameter("query:table", t.title.toLowerCase());
        response.setParameter("repeatElementXpath", xpath);
        if (body != null) {
            response.setParameter("postdata", body);
        }
        HttpRequest.settingsOf(connection, response.getHeaders());
        connection.log("Box request: " + method + " " + url, 3);
        return response;
    }

    /** Sends the request; the rows of the reply (one for an object). */
    private List<JsonObject> send(BoxScript t, String url, String method, String body) throws Exception {
        ResponseContext response = context(t, url, method, body, "/json");
        new BoxRequestHandler().handleRequest(response);
        return response.getResults();
    }

    /**
     * The JSON body of an INSERT or UPDATE: each value at its column's other:xpath (parent/id gives
     * {"parent":{"id":...}}), else under its name, lower-cased as Box's names are; numbers and
     * booleans as such. An INSERT adds the other:defaultvalue of the columns it leaves out.
     */
    private String body(BoxScript t, ParameterList params, boolean insert) throws ApiException {
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        List<Column> given = new ArrayList<Column>();
        for (Parameter p : params) {
            Column c = FilterUtils.findColumn(p.getName(), t.urlColumns());
            if (c == null) {
                throw new ApiException("ExecuteException", "Column [{0}] was not found in the table {1}.", p.getName(), t.title);
            }
            if (!c.isSpecial()) {
                given.add(c);
                put(root, c, p.getValue() == null ? null : p.getValue().asString(null));
            }
        }
        for (Column c : t.urlColumns().getColumns()) {
            if (insert && !given.contains(c) && c.getProperty("other:defaultvalue") != null) {
                put(root, c, c.getProperty("other:defaultvalue"));
            }
        }
        return BoxPager.toJson(root);
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> root, Column c, String value) {
        String[] path = StringUtils.valueOrDefault(c.getProperty("other:xpath"), c.getLabel()).toLowerCase().split("/");
        Map<String, Object> node = root;
        for (int i = 0; i < path.length - 1; i++) {
            if (!(node.get(path[i]) instanceof Map)) {
                node.put(path[i], new LinkedHashMap<String, Object>());
            }
            node = (Map<String, Object>) node.get(path[i]);
        }
        int type = c.getType();
        boolean plain = value != null && (type == Types.BOOLEAN && value.matches("(?i)true|false")
                || (type == Types.INTEGER || type == Types.BIGINT) && value.matches("-?\\d+"));
        node.put(path[path.length - 1], !plain ? value : type == Types.BOOLEAN ? (Object) Boolean.valueOf(value) : new BigDecimal(value));
    }

    /**
     * The values of the col = value comparisons joined by AND at the top of the WHERE, by the
     * lower-cased nameProperty of their column (its own name when it has none).
     */
    private static Hashtable<String, String> equalities(ComplexInstance where, ColumnCatalog columns, String nameProperty) {
        Hashtable<String, String> values = new Hashtable<String, String>();
        if (where instanceof BinaryExpression && ((BinaryExpression) where).getOperator() == LogicalOperator.And) {
            values.putAll(equalities(((BinaryExpression) where).getLeft(), columns, nameProperty));
            values.putAll(equalities(((BinaryExpression) where).getRight(), columns, nameProperty));
        } else if (where instanceof ComparisonExpression && "=".equals(((ComparisonExpression) where).getOperator())) {
            ValueHolder col = new ValueHolder();
            ValueHolder val = new ValueHolder();
            if (FilterUtils.resolveComparison((ComparisonExpression) where, col, val, columns, null, nameProperty)) {
                values.put(col.getValue().toLowerCase(), val.getValue());
            }
        }
        return values;
    }

    // ---- scripts ----

    private BoxScript table(String name) throws Exception {
        BoxScript s = script(StringUtils.normalizeIdentifier(name, false) + ".rsd");
        if (s == null) {
            throw new ApiException("ExecuteException", "The table [{0}] was not found.", name);
        }
        return s;
    }

    /** The script of that file name (without regard to case), parsed once; null when there is none. */
    private BoxScript script(String file) throws Exception {
        String key = file.toUpperCase();
        BoxScript s = scripts.get(key);
        if (s == null) {
            String text = null;
            String location = connection.getProperty("location");
            // the system tables' scripts always come from the driver's own catalog
            if (StringUtils.isEmpty(location) || file.toLowerCase().startsWith("sys_")) {
                text = RsbScriptCatalog.forBox().getScript(file);
            } else {
                for (File f : listFiles(location)) {
                    if (f.getName().equalsIgnoreCase(file)) {
                        text = f.getPath();
                    }
                }
            }
            if (text == null) {
                return null;
            }
            s = new BoxScript();
            // the Location file of that path (a byte-order mark dropped), else the catalog's text
            s.parseFile(text);
            if (StringUtils.isEmpty(s.title)) {
                s.title = file.substring(0, file.lastIndexOf('.'));
            }
            scripts.put(key, s);
        }
        return s;
    }

    /** The script file names with the extension (".rsd" tables, ".rsb" procedures). */
    private List<String> scriptNames(String extension) throws Exception {
        List<String> names = new ArrayList<String>();
        String location = connection.getProperty("location");
        if (StringUtils.isEmpty(location)) {
            for (String name : RsbScriptCatalog.forBox().getScriptNames()) {
                names.add(name);
            }
        } else {
            for (File f : listFiles(location)) {
                names.add(f.getName());
            }
        }
        List<String> found = new ArrayList<String>();
        for (String name : names) {
            if (name.toLowerCase().endsWith(extension)) {
                found.add(name);
            }
        }
        return found;
    }

    private static File[] listFiles(String location) throws ApiException {
        File[] files = new File(location).listFiles();
        if (files == null) {
            throw new ApiException("ConnectionException", "The Location folder [{0}] cannot be read.", location);
        }
        return files;
    }

    /**
     * One script: its info (through OperationInfo), its rsb:set values by lower-cased attr, and the
     * op of the rsb:call (or rsb:push) of each method, "" for a call outside any method block.
     */
    static class BoxScript extends OperationInfo {
        final Hashtable<String, String> sets = new Hashtable<String, String>();
        private final Hashtable<String, String> ops = new Hashtable<String, String>();
        private String element = "";
        private String method = "";
        private String setName = "";
        private Column[] columns;
        private ColumnCatalog urlColumns;

        BoxScript() {
            super("");
        }

        @Override
        public void onElementStart(String path, String name, String elementUri, boolean isEmpty) {
            super.onElementStart(path, name, elementUri, isEmpty);
            element = name;
        }

        @Override
        public void onAttribute(String name, String value) {
            if (element.equals("set") && name.equals("attr")) {
                setName = value.toLowerCase();
            } else if (element.equals("set") && name.equals("value")) {
                sets.put(setName, value);
            } else if (element.equals("script") && name.equals("method")) {
                method = value.toUpperCase();
            } else if ((element.equals("call") || element.equals("push")) && name.equals("op")) {
                ops.put(method, value);
            }
        }

        @Override
        public void onElementEnd(String path, String name, String elementUri, boolean isEmpty) {
            if (name.equals("script")) {
                method = "";
            }
        }

        /** The op that runs for the method, or null when the script has none for it. */
        String op(String method) {
            return ops.containsKey(method) ? ops.get(method) : ops.get("");
        }

        /** The columns callers see: each attr, named by its other:outputname. */
        Column[] getColumns() {
            if (columns == null) {
                columns = new Column[attributes.size()];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = column((ColumnDefinition) attributes.get(i), false, false);
                }
            }
            return columns;
        }

        /**
         * The columns QueryUrlBuilder works with: each attr by its own name (labelled with its
         * outputname) and each input (but Rows@Next and *) as a pseudo-column.
         */
        ColumnCatalog urlColumns() {
            if (urlColumns == null) {
                urlColumns = new ColumnCatalog();
                for (Object d : attributes) {
                    urlColumns.add(column((ColumnDefinition) d, true, false));
                }
                for (Column c : inputColumns()) {
                    if (!c.getName().equalsIgnoreCase("Rows@Next") && !c.getName().equals("*")) {
                        urlColumns.add(c);
                    }
                }
                urlColumns.refresh();
            }
            return urlColumns;
        }

        Column[] inputColumns() {
            Column[] list = new Column[inputs.size()];
            for (int i = 0; i < list.length; i++) {
                list[i] = column((ColumnDefinition) inputs.get(i), true, true);
            }
            return list;
        }

        /** This table with one more pseudo-column (Sys_Data's Table). */
        BoxScript withInput(String name) {
            BoxScript copy = new BoxScript();
            copy.title = title;
            copy.description = description;
            copy.attributes = attributes;
            copy.inputs = new Vector(inputs);
            ColumnDefinition input = new ColumnDefinition();
            input.name = name;
            copy.inputs.add(input);
            copy.sets.putAll(sets);
            copy.ops.putAll(ops);
            return copy;
        }

        /** The column of an attr or input, named by its own name or by its other:outputname. */
        private Column column(ColumnDefinition d, boolean ownName, boolean input) {
            String label = StringUtils.defaultIfEmpty((String) d.otherProperties.get("outputname"), d.name);
            Column c = SchemaUtils.createColumn(CATALOG, SCHEMA, title, ownName ? d.name : label, d.dataType, 0, d.getSize(), d.scale, d.key,
                    String.valueOf(!d.required), d.description, label, d.defaultValue, d.readOnly, "false", input);
            c.setProperty("xs:type", SchemaUtils.toSqlType(d.dataType) == Types.VARCHAR ? "string" : d.dataType.toLowerCase());
            c.setProperty(OWN_NAME, d.name);
            for (Object k : d.otherProperties.keySet()) {
                c.setProperty("other:" + k, (String) d.otherProperties.get(k));
            }
            return c;
        }

        /** The row of a JSON item: each column's value at its other:xpath, else under its name. */
        JsonObject toRow(JsonObject item) {
            JsonObject row = RowFactory.createRow();
            for (Column c : getColumns()) {
                String xpath = c.getProperty("other:xpath");
                String value = xpath == null ? null : item.get(xpath.replace('/', '_'));
                if (value == null) {
                    value = item.get(c.getName());
                }
                if (value != null) {
                    row.setString(c.getName(), value);
                }
            }
            return row;
        }
    }
}
