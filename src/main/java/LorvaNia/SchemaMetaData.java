/*
 * Builds the JDBC DatabaseMetaData result sets for tables, columns, primary keys, procedures and
 * their parameters, column privileges, catalogs and schemas from what the DataDriver lists. Most
 * methods filter the driver's entries through tables or procedures, which apply matches to each
 * name pattern, then turn each entry into an Object[] row in JDBC column order. Every method hands
 * its rows to result, which types each column by its name. Rows come out in the driver's order;
 * nothing is sorted.
 */
package LorvaNia;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The schema of a connection's data source, read from its DataDriver, as the rows of the
 * DatabaseMetaData answers. Name patterns are those of JDBC (% any text, _ one character, \\ before
 * either for itself; null for all) and match without regard to case.
 */
public class SchemaMetaData {

    /**
     * The only state; each call queries it afresh, with nothing cached here.
     */
    private final DataDriver driver;

    public SchemaMetaData(DataDriver driver) {
        this.driver = driver;
    }

    public QueryResult getTables(String catalog, String schemaPattern, String tablePattern, String[] types) throws Exception {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (TableInfo t : tables(catalog, schemaPattern, tablePattern)) {
            // A null types array wants every table type and an empty array wants none. Types
            // compare without case, so {"table"} keeps a table of type TABLE.
            boolean typeWanted = types == null;
            for (int i = 0; types != null && i < types.length; i++) {
                typeWanted |= types[i].equalsIgnoreCase(t.getType());
            }
            if (typeWanted) {
                // Ten values in the order of the ten names below; the five type and self-reference
                // columns are null.
                rows.add(new Object[]{t.getCatalog(), t.getSchema(), t.getName(), t.getType(), t.getDescription(), null, null, null, null, null});
            }
        }
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME",
                "SELF_REFERENCING_COL_NAME", "REF_GENERATION");
    }

    public QueryResult getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern) throws Exception {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (TableInfo t : tables(catalog, schemaPattern, tablePattern)) {
            // Columns are fetched with the table's own catalog and schema, not the patterns the
            // caller passed.
            Column[] columns = driver.getColumns(t.getCatalog(), t.getSchema(), t.getName());
            for (int i = 0; i < columns.length; i++) {
                Column c = columns[i];
                if (matches(columnPattern, c.getName())) {
                    int nullable = c.isNullable() ? DatabaseMetaData.columnNullable : DatabaseMetaData.columnNoNulls;
                    // Radix is fixed at 10 and CHAR_OCTET_LENGTH repeats the size.
                    // ORDINAL_POSITION counts every column of the table, matched or not: with
                    // columns a, b, c and pattern "c", the one row has position 3.
                    rows.add(new Object[]{t.getCatalog(), t.getSchema(), t.getName(), c.getName(), c.getType(), ResultSetMetaDataImpl.typeName(c.getType()),
                            c.getSize(), null, c.getScale(), 10, nullable, c.getDescription(), null, null, null, c.getSize(), i + 1,
                            c.isNullable() ? "YES" : "NO", null, null, null, null, "NO", "NO"});
                }
            }
        }
        // These 24 names must stay in step with the 24 values of each row; a leading # makes that
        // column INTEGER.
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "#DATA_TYPE", "TYPE_NAME", "#COLUMN_SIZE", "#BUFFER_LENGTH",
                "#DECIMAL_DIGITS", "#NUM_PREC_RADIX", "#NULLABLE", "REMARKS", "COLUMN_DEF", "#SQL_DATA_TYPE", "#SQL_DATETIME_SUB",
                "#CHAR_OCTET_LENGTH", "#ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "#SOURCE_DATA_TYPE",
                "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN");
    }

    /** The columns that are keys (Column.isKey), in table order. */
    public QueryResult getPrimaryKeys(String catalog, String schema, String table) throws Exception {
        List<Object[]> rows = new ArrayList<Object[]>();
        // Schema and table go through matches, so % and _ act as wildcards here too: MY_TAB also
        // finds MYXTAB.
        for (TableInfo t : tables(catalog, schema, table)) {
            // Restarts for each table and counts only key columns: keys in the second and fifth
            // column get KEY_SEQ 1 and 2.
            int seq = 0;
            for (Column c : driver.getColumns(t.getCatalog(), t.getSchema(), t.getName())) {
                if (c.isKey()) {
                    rows.add(new Object[]{t.getCatalog(), t.getSchema(), t.getName(), c.getName(), ++seq, null});
                }
            }
        }
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "#KEY_SEQ", "PK_NAME");
    }

    public QueryResult getProcedures(String catalog, String schemaPattern, String procedurePattern) throws Exception {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (ProcedureInfo p : procedures(catalog, schemaPattern, procedurePattern)) {
            // Every procedure is reported as returning a result, with its name repeated as
            // SPECIFIC_NAME.
            rows.add(new Object[]{p.getCatalog(), p.getSchema(), p.getName(), null, null, null, p.getDescription(),
                    DatabaseMetaData.procedureReturnsResult, p.getName()});
        }
        return result(rows, "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2", "RESERVED3", "REMARKS",
                "#PROCEDURE_TYPE", "SPECIFIC_NAME");
    }

    /** The parameters of the procedures: IN columns, and OUT columns for the read-only ones (outputs). */
    public QueryResult getProcedureColumns(String catalog, String schemaPattern, String procedurePattern, String columnPattern) throws Exception {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (ProcedureInfo p : procedures(catalog, schemaPattern, procedurePattern)) {
            Column[] parameters = p.getParameters();
            for (int i = 0; i < parameters.length; i++) {
                Column c = parameters[i];
                if (matches(columnPattern, c.getName())) {
                    int nullable = c.isNullable() ? DatabaseMetaData.procedureNullable : DatabaseMetaData.procedureNoNulls;
                    // A read-only parameter is reported as OUT and any other as IN; no INOUT or
                    // return mode comes from here.
                    int mode = c.isReadOnly() ? DatabaseMetaData.procedureColumnOut : DatabaseMetaData.procedureColumnIn;
                    // ORDINAL_POSITION counts all parameters, as in getColumns, and PRECISION,
                    // LENGTH and CHAR_OCTET_LENGTH all carry the size.
                    rows.add(new Object[]{p.getCatalog(), p.getSchema(), p.getName(), c.getName(), mode, c.getType(),
                            ResultSetMetaDataImpl.typeName(c.getType()), c.getSize(), c.getSize(), c.getScale(), 10, nullable, c.getDescription(),
                            null, null, null, c.getSize(), i + 1, c.isNullable() ? "YES" : "NO", p.getName()});
                }
            }
        }
        return result(rows, "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "#COLUMN_TYPE", "#DATA_TYPE", "TYPE_NAME",
                "#PRECISION", "#LENGTH", "#SCALE", "#RADIX", "#NULLABLE", "REMARKS", "COLUMN_DEF", "#SQL_DATA_TYPE", "#SQL_DATETIME_SUB",
                "#CHAR_OCTET_LENGTH", "#ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME");
    }

    public QueryResult getColumnPrivileges(String catalog, String schema, String table, String columnPattern) throws Exception {
        List<Object[]> rows = new ArrayList<Object[]>();
        // The schema is not passed to the driver, only copied into each row; the grantor is null
        // and nothing is grantable.
        for (PrivilegeInfo p : driver.getColumnPrivileges(catalog, table, columnPattern)) {
            rows.add(new Object[]{catalog, schema, p.getTable(), p.getColumn(), null, p.getGrantee(), p.getPrivilege(), "NO"});
        }
        return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE");
    }

    public QueryResult getCatalogs() throws Exception {
        // Drops repeated catalogs while keeping the order first seen; tables without a catalog add
        // nothing.
        LinkedHashSet<String> catalogs = new LinkedHashSet<String>();
        for (TableInfo t : driver.getSchemaTables(null)) {
            if (t.getCatalog() != null) {
                catalogs.add(t.getCatalog());
            }
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for (String c : catalogs) {
            rows.add(new Object[]{c});
        }
        return result(rows, "TABLE_CAT");
    }

    public QueryResult getSchemas(String catalog, String schemaPattern) throws Exception {
        // Keyed on the pair of schema and catalog, so one schema name in two catalogs gives two
        // rows, while List equality merges repeats of the same pair.
        LinkedHashSet<List<String>> schemas = new LinkedHashSet<List<String>>();
        for (TableInfo t : tables(catalog, schemaPattern, null)) {
            if (t.getSchema() != null) {
                List<String> key = new ArrayList<String>();
                key.add(t.getSchema());
                key.add(t.getCatalog());
                schemas.add(key);
            }
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for (List<String> s : schemas) {
            // Yields [schema, catalog], the order of the two names below.
            rows.add(s.toArray());
        }
        return result(rows, "TABLE_SCHEM", "TABLE_CATALOG");
    }

    /**
     * A result of the rows with the given columns; a name starting with # is an INTEGER column,
     * the others text.
     */
    public static QueryResult result(List<Object[]> rows, String... names) {
        Column[] columns = new Column[names.length];
        for (int i = 0; i < names.length; i++) {
            // #KEY_SEQ becomes an INTEGER column KEY_SEQ of size 10; a name without # is VARCHAR
            // of size 255.
            columns[i] = names[i].startsWith("#") ? new Column(names[i].substring(1), Types.INTEGER, 10) : new Column(names[i], Types.VARCHAR, 255);
        }
        return new EntityQueryResult(null, columns, rows);
    }

    private List<TableInfo> tables(String catalog, String schemaPattern, String tablePattern) throws Exception {
        List<TableInfo> tables = new ArrayList<TableInfo>();
        for (TableInfo t : driver.getSchemaTables(catalog)) {
            if (matches(schemaPattern, t.getSchema()) && matches(tablePattern, t.getName())) {
                tables.add(t);
            }
        }
        return tables;
    }

    private List<ProcedureInfo> procedures(String catalog, String schemaPattern, String procedurePattern) throws Exception {
        List<ProcedureInfo> procedures = new ArrayList<ProcedureInfo>();
        // The driver gets the schema pattern and its answers are filtered by it again, together
        // with the procedure pattern.
        for (ProcedureInfo p : driver.getProcedures(catalog, schemaPattern)) {
            if (matches(schemaPattern, p.getSchema()) && matches(procedurePattern, p.getName())) {
                procedures.add(p);
            }
        }
        return procedures;
    }

    static boolean matches(String pattern, String value) {
        // A null pattern matches anything, even a null value; any other pattern never matches
        // null, so % leaves out tables with no schema.
        if (pattern == null) {
            return true;
        }
        if (value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A backslash makes the next character literal: the pattern a\_b matches only a_b. A
            // backslash at the very end falls to the else branch and is matched as itself.
            if (c == '\\' && i + 1 < pattern.length()) {
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else {
                // Other characters are quoted so regex symbols stay literal: A_B% gives a regex
                // that matches axbyz but not ax.
                regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
        }
        // matches() must cover the whole value, with case ignored and DOTALL letting % and _ match
        // line breaks; the pattern is compiled on every call.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }
}
