/*
 * Presents the rows of a QueryResult through the JDBC ResultSet interface as a forward-only,
 * read-only cursor. next moves the shared cursor state (row count, end flag, closed flag) and
 * stops early once the owning statement's row limit is reached. Each converting getter reads the
 * raw value through getObject(int), which checks that the set is open, that the index and current
 * row are valid, and records wasNull. The column-label overloads resolve the label with findColumn
 * and pass the index on. Column metadata is fetched once and cached; navigation other than next
 * and every update method throw.
 */
package LorvaNia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.Map;

/**
 * The rows of a QueryResult as a forward-only, read-only ResultSet. Getters take a 1-based index
 * or a column label (without regard to case) and convert the value: numbers from text, dates from
 * ISO-8601 text, text from anything.
 */
public abstract class ResultSetImpl implements ResultSet {

    /**
     * The source of rows and columns; the only calls made on it here are next, getValue,
     * getColumns and close.
     */
    protected QueryResult result;
    protected ConnectionContext connection;
    /**
     * Optional; while null, next applies no row limit and getStatement returns null.
     */
    private BaseStatement statement;
    /**
     * Filled on first use by columns() and reused after that, so getColumns is called once per
     * successful fetch.
     */
    private Column[] columns;
    /**
     * How many rows next has moved onto, starting at 1; 0 means next has not yet succeeded. It is
     * not reset when the end is reached.
     */
    private int row;
    /**
     * Set once next finds no further row; after that next returns false without asking the result
     * again.
     */
    private boolean afterLast;
    private boolean closed;
    /**
     * Set only inside getObject(int), so it reflects the most recent column read, including reads
     * made by the typed getters.
     */
    private boolean wasNull;

    /**
     * Does not touch result here, so columns and rows are only read when first needed.
     */
    public ResultSetImpl(QueryResult result, ConnectionContext connection) throws SQLException {
        this.result = result;
        this.connection = connection;
    }

    /** The statement that made this result set, for getStatement. */
    public void setStatement(BaseStatement statement) {
        // Must be set before the first next call for the statement's max rows to limit this
        // cursor.
        this.statement = statement;
    }

    @Override
    public Statement getStatement() throws SQLException {
        // The stored BaseStatement is cast to Statement; with no statement set this returns null.
        return (Statement) statement;
    }

    @Override
    public boolean next() throws SQLException {
        // Calling next on a closed result set throws rather than returning false.
        checkOpen();
        if (afterLast) {
            return false;
        }
        try {
            // the statement's setMaxRows: the rows past it are dropped
            if ((statement == null || statement.getMaxRows() == 0 || row < statement.getMaxRows()) && result.next()) {
                row++;
                return true;
            }
        } catch (Exception e) {
            // Any failure from the underlying result is rethrown as an SQLException built from its
            // message.
            throw new BoxSqlException(ExceptionMessages.getMessage(e));
        }
        // Reached both at the real end and at the row limit, so later calls to next return false
        // at once.
        afterLast = true;
        return false;
    }

    @Override
    public void close() throws SQLException {
        // A second close does nothing. closed is set before result.close, so even if that close
        // fails the set still counts as closed.
        if (!closed) {
            closed = true;
            try {
                result.close();
            } catch (Exception e) {
                throw new BoxSqlException(ExceptionMessages.getMessage(e));
            }
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }

    @Override
    public boolean wasNull() throws SQLException {
        return wasNull;
    }

    /**
     * Labels are searched first and names only if no label matches; with duplicates the lowest
     * index wins. A column labeled "total" but named "amount" is found by "AMOUNT" in the second
     * pass. A null label throws NullPointerException, and no closed check is made here.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        Column[] cols = columns();
        for (int i = 0; i < cols.length; i++) {
            if (columnLabel.equalsIgnoreCase(cols[i].getLabel())) {
                return i + 1;
            }
        }
        for (int i = 0; i < cols.length; i++) {
            if (columnLabel.equalsIgnoreCase(cols[i].getName())) {
                return i + 1;
            }
        }
        // An unknown label fails before any row or index checks in the getter that called this.
        throw new BoxSqlException(MessageFormatter.format("Column [{0}] was not found.", new Object[]{columnLabel}));
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        checkOpen();
        // The index is checked before the current row, so a bad index reports the valid range of 1
        // to the column count even before the first next.
        if (columnIndex < 1 || columnIndex > columns().length) {
            throw new BoxSqlException(MessageFormatter.format("Value out of range: the column index must be from 1 to {0}.", new Object[]{columns().length}));
        }
        // Row 0 means next has not succeeded yet; afterLast means the cursor ran past the end.
        if (row == 0 || afterLast) {
            throw new BoxSqlException(MessageFormatter.format("There is no current row."));
        }
        try {
            // The underlying result indexes columns from 0, hence the shift from the 1-based JDBC
            // index.
            Object value = result.getValue(columnIndex - 1);
            wasNull = value == null;
            return value;
        } catch (Exception e) {
            throw new BoxSqlException(ExceptionMessages.getMessage(e));
        }
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        // Byte arrays are decoded as UTF-8 text; any other non-null value uses its toString.
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value == null ? null : value.toString();
    }

    /**
     * A null value gives false, with wasNull set so callers can tell it apart from a real false.
     */
    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any non-zero number is true, so 0.5 and -1 both give true.
            return ((Number) value).doubleValue() != 0;
        }
        String s = value.toString().trim();
        // These three words are checked first, case-insensitively, so they give false without
        // reaching the parsing below.
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("off")) {
            return false;
        }
        // Text that StringUtils.toBoolean does not accept must parse as a number, in which case
        // non-zero is true; text that is neither throws a cannot-convert error naming BOOLEAN.
        return StringUtils.toBoolean(s, false) || toNumber(s, "BOOLEAN").doubleValue() != 0;
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        // A null column gives 0 via getBigDecimalValue. Narrowing keeps only the low 8 bits
        // without a range check: the text "300" becomes 300 and then the byte 44.
        return getBigDecimalValue(columnIndex, "TINYINT").byteValue();
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        return getBigDecimalValue(columnIndex, "SMALLINT").shortValue();
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        // The fraction is dropped, not rounded: "3.9" gives 3. Values outside int range wrap
        // instead of throwing.
        return getBigDecimalValue(columnIndex, "INTEGER").intValue();
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        return getBigDecimalValue(columnIndex, "BIGINT").longValue();
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        // Text such as "1e3" also parses, since BigDecimal accepts exponent notation, giving
        // 1000.0.
        return getBigDecimalValue(columnIndex, "REAL").floatValue();
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        return getBigDecimalValue(columnIndex, "DOUBLE").doubleValue();
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        // Unlike the primitive getters, a null column gives null here rather than zero.
        Object value = getObject(columnIndex);
        return value == null ? null : toNumber(value, "DECIMAL");
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        BigDecimal value = getBigDecimal(columnIndex);
        // Rounds half up to the requested scale: 2.345 with scale 2 gives 2.35, and -2.345 gives
        // -2.35.
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        // A byte array value is returned as the very array the result handed back; null stays
        // null.
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }
        // Non-binary values are turned into the UTF-8 bytes of their text form.
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        // Conversion is tried in order: date objects, numbers as epoch milliseconds, then three
        // text forms. Only the last text form's failure is reported, as a cannot-convert error
        // naming TIMESTAMP.
        Object value = getObject(columnIndex);
        if (value == null) {
            return null;
        }
        if (value instanceof java.util.Date) {
            // java.sql.Date and Timestamp values land here too, as subclasses of java.util.Date;
            // only whole milliseconds are kept, so sub-millisecond nanos of a Timestamp are lost.
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof Number) {
            // Read as milliseconds since the epoch: 1500 gives one and a half seconds past it; any
            // fraction is dropped by longValue.
            return new Timestamp(((Number) value).longValue());
        }
        String s = value.toString().trim();
        try {
            // Text carrying an offset, such as a trailing Z or +02:00, keeps its exact instant;
            // text without one fails here and moves on.
            return Timestamp.from(OffsetDateTime.parse(s).toInstant());
        } catch (Exception e) {
        }
        try {
            // The space between date and time is turned into T so the JDBC-style form parses as
            // ISO-8601; the local time is read in the JVM's default zone.
            return Timestamp.valueOf(LocalDateTime.parse(s.replace(' ', 'T')));
        } catch (Exception e) {
        }
        try {
            // Date-only text becomes midnight of that day in the default zone.
            return Timestamp.valueOf(LocalDate.parse(s).atStartOfDay());
        } catch (Exception e) {
            throw cannotConvert(value, "TIMESTAMP");
        }
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        Timestamp value = getTimestamp(columnIndex);
        // The time of day from the timestamp is carried over as is, not cleared to midnight.
        return value == null ? null : new Date(value.getTime());
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        Object value = getObject(columnIndex);
        // Short text of at most eight characters is read directly as hh:mm:ss; "12:30" lacks the
        // seconds, so Time.valueOf rejects it and a TIME conversion error is thrown instead of
        // falling back.
        if (value instanceof String && ((String) value).trim().length() <= 8) {
            try {
                return Time.valueOf(((String) value).trim());
            } catch (Exception e) {
                throw cannotConvert(value, "TIME");
            }
        }
        // Longer text, date objects and numbers go through getTimestamp, which reads the column a
        // second time and keeps only the date-time's instant.
        Timestamp ts = getTimestamp(columnIndex);
        return ts == null ? null : new Time(ts.getTime());
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        Object value;
        if (type == String.class) {
            value = getString(columnIndex);
        } else if (type == Integer.class) {
            value = getInt(columnIndex);
        } else if (type == Long.class) {
            value = getLong(columnIndex);
        } else if (type == Double.class) {
            value = getDouble(columnIndex);
        } else if (type == Boolean.class) {
            value = getBoolean(columnIndex);
        } else if (type == BigDecimal.class) {
            value = getBigDecimal(columnIndex);
        } else if (type == Timestamp.class) {
            value = getTimestamp(columnIndex);
        } else if (type == Date.class) {
            value = getDate(columnIndex);
        } else if (type == Time.class) {
            value = getTime(columnIndex);
        } else if (type == byte[].class) {
            value = getBytes(columnIndex);
        } else {
            value = getObject(columnIndex);
        }
        // The check follows the conversion because primitive getters give 0 or false for null;
        // this turns those back into null for boxed types.
        if (wasNull) {
            return null;
        }
        // Catches raw values of another type, for example asking for java.util.UUID when the
        // column holds text.
        if (!type.isInstance(value)) {
            throw cannotConvert(value, type.getSimpleName());
        }
        return type.cast(value);
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return getObject(findColumn(columnLabel), type);
    }

    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        // The type map is ignored; the raw value is returned.
        return getObject(columnIndex);
    }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        // Returns the same bytes as getBinaryStream, that is UTF-8 text bytes, without narrowing
        // them to ASCII.
        return getBinaryStream(columnIndex);
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        byte[] value = getBytes(columnIndex);
        return value == null ? null : new ByteArrayInputStream(value);
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        // The value is wrapped in memory as a whole; nothing is streamed from the underlying
        // result.
        String value = getString(columnIndex);
        return value == null ? null : new StringReader(value);
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return getCharacterStream(columnIndex);
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {
        String value = getString(columnIndex);
        try {
            // A malformed URL is reported as a cannot-convert error naming URL, not as the URL
            // constructor's own exception.
            return value == null ? null : new URL(value);
        } catch (Exception e) {
            throw cannotConvert(value, "URL");
        }
    }

    @Override
    public int getRow() throws SQLException {
        // Reports 0 once past the end, as JDBC requires, even though row keeps its count.
        return afterLast ? 0 : row;
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        // For an empty result this is true until next returns false, after which both this and
        // isAfterLast are false.
        return row == 0 && !afterLast;
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        // row must be above 0, so an empty result never counts as after the last row.
        return afterLast && row > 0;
    }

    @Override
    public boolean isFirst() throws SQLException {
        return row == 1 && !afterLast;
    }

    @Override
    public int getType() throws SQLException {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getHoldability() throws SQLException {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // FETCH_FORWARD is accepted as a no-op; any other direction throws.
        if (direction != ResultSet.FETCH_FORWARD) {
            throw notSupported();
        }
    }

    @Override
    public int getFetchSize() throws SQLException {
        // Fetch size is never stored; setFetchSize ignores its argument and this always reports 0.
        return 0;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // No warnings are collected, so this is always null and clearWarnings has nothing to
        // clear.
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        // Rows are never changed through this cursor, so the three row-state checks always report
        // false.
        return false;
    }

    @Override
    public boolean rowInserted() throws SQLException {
        return false;
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only types this object already is can be unwrapped; anything else throws the
        // not-supported error.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw notSupported();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    /**
     * If getColumns fails, the cache stays null and the next call tries again.
     */
    private Column[] columns() throws SQLException {
        if (columns == null) {
            try {
                columns = result.getColumns();
            } catch (Exception e) {
                throw new BoxSqlException(ExceptionMessages.getMessage(e));
            }
        }
        return columns;
    }

    private void checkOpen() throws SQLException {
        if (closed) {
            // Checked by next and, through getObject(int), by every converting getter; findColumn
            // and the state queries do not check it.
            throw new BoxSqlException(MessageFormatter.format("The result set is closed."));
        }
    }

    /**
     * Null becomes zero for the primitive getters; callers use wasNull to tell a real 0 from a
     * missing value.
     */
    private BigDecimal getBigDecimalValue(int columnIndex, String typeName) throws SQLException {
        Object value = getObject(columnIndex);
        return value == null ? BigDecimal.ZERO : toNumber(value, typeName);
    }

    /**
     * BigDecimal values pass through unchanged and Boolean becomes 1 or 0. Other values are parsed
     * from their trimmed text, so a Double 0.1 becomes exactly 0.1 rather than its binary
     * expansion, while NaN or Infinity fail to parse and throw.
     */
    private BigDecimal toNumber(Object value, String typeName) throws SQLException {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            throw cannotConvert(value, typeName);
        }
    }

    /**
     * Returns rather than throws the exception so that callers can write throw cannotConvert(...)
     * and the compiler sees the method end there.
     */
    private static SQLException cannotConvert(Object value, String typeName) {
        return new BoxSqlException(MessageFormatter.format("Cannot convert the value [{0}] to {1}.", new Object[]{value, typeName}));
    }

    private static SQLException notSupported() {
        return new BoxSqlException(MessageFormatter.format("Feature is not supported."));
    }

    private static SQLException readOnly() {
        return new BoxSqlException(MessageFormatter.format("The result set is read-only."));
    }

    /**
     * Each label overload resolves the column first, so an unknown label fails with the not-found
     * error before any row or type check.
     */
    @Override
    public String getString(String columnLabel) throws SQLException {
        return getString(findColumn(columnLabel));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return getAsciiStream(findColumn(columnLabel));
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return getBinaryStream(findColumn(columnLabel));
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        return getNString(findColumn(columnLabel));
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getNCharacterStream(findColumn(columnLabel));
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException {
        return getURL(findColumn(columnLabel));
    }

    /**
     * The Calendar is ignored; date-times are read exactly as the plain getters read them, using
     * the JVM's default zone.
     */
    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        return getDate(columnIndex);
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        return getTime(columnIndex);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        return getTimestamp(columnIndex);
    }

    /**
     * Array, LOB, Ref, RowId, SQLXML and Unicode stream access all throw the not-supported error
     * for both index and label.
     */
    @Override
    public Array getArray(int columnIndex) throws SQLException {
        throw notSupported();
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException {
        throw notSupported();
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        throw notSupported();
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        throw notSupported();
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        throw notSupported();
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        throw notSupported();
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        throw notSupported();
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        throw notSupported();
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        throw notSupported();
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        throw notSupported();
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        throw notSupported();
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        throw notSupported();
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw notSupported();
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw notSupported();
    }

    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throw notSupported();
    }

    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        throw notSupported();
    }

    /**
     * Only next moves the cursor; absolute and relative moves, jumps to either end and previous
     * all throw.
     */
    @Override
    public boolean absolute(int row) throws SQLException {
        throw notSupported();
    }

    @Override
    public void afterLast() throws SQLException {
        throw notSupported();
    }

    @Override
    public void beforeFirst() throws SQLException {
        throw notSupported();
    }

    @Override
    public boolean first() throws SQLException {
        throw notSupported();
    }

    @Override
    public boolean last() throws SQLException {
        throw notSupported();
    }

    @Override
    public boolean previous() throws SQLException {
        throw notSupported();
    }

    @Override
    public boolean relative(int rows) throws SQLException {
        throw notSupported();
    }

    /**
     * isLast would need to look ahead in the result, which this cursor does not do, so it throws
     * as well.
     */
    @Override
    public boolean isLast() throws SQLException {
        throw notSupported();
    }

    /**
     * Insert-row and refresh operations throw, matching the read-only concurrency reported above.
     */
    @Override
    public void moveToInsertRow() throws SQLException {
        throw notSupported();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw notSupported();
    }

    @Override
    public void insertRow() throws SQLException {
        throw notSupported();
    }

    @Override
    public void deleteRow() throws SQLException {
        throw notSupported();
    }

    @Override
    public void refreshRow() throws SQLException {
        throw notSupported();
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw notSupported();
    }

    /**
     * Named cursors are not available; the call throws rather than returning null.
     */
    @Override
    public String getCursorName() throws SQLException {
        throw notSupported();
    }

    /**
     * Every update method throws the read-only error, whatever the column or value, and nothing is
     * ever written back to the result.
     */
    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob(int columnIndex, Reader x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob(String columnLabel, Reader x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob(String columnLabel, Reader x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob(String columnLabel, NClob x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNString(String columnLabel, String x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNString(int columnIndex, String x) throws SQLException {
        throw readOnly();
    }

    /**
     * Setting a column to null is refused like any other update.
     */
    @Override
    public void updateNull(int columnIndex) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateObject(String columnLabel, Object x, int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateObject(int columnIndex, Object x, int length) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throw readOnly();
    }

    /**
     * No pending changes can exist, so committing a row update also fails with the read-only
     * error.
     */
    @Override
    public void updateRow() throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throw readOnly();
    }
}
