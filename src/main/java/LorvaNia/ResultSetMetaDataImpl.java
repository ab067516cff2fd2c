/*
 * Answers JDBC result-set metadata from an array of Column objects, numbered from 1 as JDBC
 * requires. Every per-column method except isDefinitelyWritable goes through get, which checks the
 * index, so a bad index throws even where the answer is fixed. Type codes are the java.sql.Types
 * values held on each Column; the static helpers typeName, className and isSignedType turn a code
 * into its name, Java class name and sign, and SchemaMetaData reuses typeName. The entity, when
 * set, only supplies a table name for columns that carry none.
 */
package LorvaNia;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The columns of a result set, described from its Column objects. Columns that name no table are
 * given the table of the entity the rows were read for, when there is one.
 */
public abstract class ResultSetMetaDataImpl implements ResultSetMetaData {

    /**
     * Index i holds JDBC column i + 1; the array's length is the column count.
     */
    private final Column[] columns;
    /**
     * May be null; read only by getTableName.
     */
    private final EntityInstance entity;

    public ResultSetMetaDataImpl(ConnectionContext connection, Column[] columns, EntityInstance entity) throws SQLException {
        this.columns = columns;
        this.entity = entity;
    }

    @Override
    public int getColumnCount() throws SQLException {
        return columns.length;
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return get(column).getName();
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        return get(column).getLabel();
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        return get(column).getType();
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return typeName(get(column).getType());
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        return className(get(column).getType());
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        return get(column).getSize();
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        // Precision reports the same Column size as getColumnDisplaySize.
        return get(column).getSize();
    }

    @Override
    public int getScale(int column) throws SQLException {
        return get(column).getScale();
    }

    @Override
    public String getTableName(int column) throws SQLException {
        // The column's own table wins and the entity's table is the fallback; when both are null
        // the answer is an empty string, as JDBC gives "" rather than null for a table that does
        // not apply.
        String table = get(column).getTableName();
        if (table == null && entity != null) {
            table = entity.getTableName();
        }
        return table == null ? "" : table;
    }

    /**
     * The lookup is kept only for its index check; catalog and schema are empty for every column.
     */
    @Override
    public String getCatalogName(int column) throws SQLException {
        get(column);
        return "";
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        get(column);
        return "";
    }

    @Override
    public int isNullable(int column) throws SQLException {
        // Column holds a boolean, so columnNullableUnknown is never returned.
        return get(column).isNullable() ? columnNullable : columnNoNulls;
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        return get(column).isReadOnly();
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        // Always the opposite of isReadOnly, including its index check.
        return !isReadOnly(column);
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        // Fixed false for any index, in range or not, as get is not called.
        return false;
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        get(column);
        return false;
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        get(column);
        return false;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        get(column);
        return false;
    }

    /**
     * Every column is searchable, while auto-increment, case-sensitive and currency are all false.
     */
    @Override
    public boolean isSearchable(int column) throws SQLException {
        get(column);
        return true;
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        return isSignedType(get(column).getType());
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself can be unwrapped; any other interface raises a BoxSqlException.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new BoxSqlException(MessageFormatter.format("Feature is not supported."));
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    private Column get(int column) throws SQLException {
        // JDBC indexes are 1-based: with three columns, 0 and 4 throw with the message naming 1 to
        // 3, and 3 reads columns[2].
        if (column < 1 || column > columns.length) {
            throw new BoxSqlException(MessageFormatter.format("Value out of range: the column index must be from 1 to {0}.", new Object[]{columns.length}));
        }
        return columns[column - 1];
    }

    static String typeName(int type) {
        try {
            // JDBCType.valueOf throws IllegalArgumentException for a code it does not define,
            // which becomes OTHER; Types.INTEGER gives INTEGER.
            return JDBCType.valueOf(type).getName();
        } catch (IllegalArgumentException e) {
            return "OTHER";
        }
    }

    static String className(int type) {
        // TINYINT and SMALLINT widen to Integer, while REAL is Float and FLOAT and DOUBLE are
        // Double.
        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.class.getName();
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return Integer.class.getName();
            case Types.BIGINT:
                return Long.class.getName();
            case Types.REAL:
                return Float.class.getName();
            case Types.FLOAT:
            case Types.DOUBLE:
                return Double.class.getName();
            case Types.DECIMAL:
            case Types.NUMERIC:
                return java.math.BigDecimal.class.getName();
            case Types.DATE:
                return java.sql.Date.class.getName();
            case Types.TIME:
                return java.sql.Time.class.getName();
            case Types.TIMESTAMP:
                return java.sql.Timestamp.class.getName();
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return byte[].class.getName();
            // Character, CLOB and every other unlisted code, including ones JDBCType lacks, report
            // String.
            default:
                return String.class.getName();
        }
    }

    /**
     * True only for the numeric codes; BIT, BOOLEAN, text, date and binary codes count as
     * unsigned.
     */
    static boolean isSignedType(int type) {
        switch (type) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return true;
            default:
                return false;
        }
    }
}
