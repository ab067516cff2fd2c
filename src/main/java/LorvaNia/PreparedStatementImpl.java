/*
 * Parses the SQL once in the constructor, keeps the parsed form in the inherited statement field,
 * and routes every typed setter into bind. bind checks the index against the parsed parameter
 * count and keeps at most one binding per index in the statement's parameter list. The execute
 * methods log the raw SQL, validate the kind of statement for executeQuery and executeUpdate, then
 * run it, turning any failure into a BoxSqlException. Overloads taking a Calendar, length, target
 * type or type name pass on to their plainer form, and setters for LOBs, arrays, refs, row ids,
 * XML and Unicode streams throw.
 */
package LorvaNia;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.List;

/**
 * A statement parsed once, when it is prepared, and run with the values set for its ? parameters
 * (1-based). The values are bound to the parsed statement, never written into the SQL. Binary
 * values are bound as Base64 text, streams as the text or bytes they hold.
 */
public abstract class PreparedStatementImpl extends BaseStatement {

    /**
     * Kept as written only for the log lines; the parsed form used for running and binding is in
     * statement.
     */
    protected final String sql;

    public PreparedStatementImpl(String command, ConnectionContext context) throws SQLException {
        super(context);
        this.sql = command;
        // Every later execute, bind, addBatch and getParameterMetaData call works on this parsed
        // statement, so parsing has to finish before any of them.
        this.statement = prepareQuery(command);
    }

    @Override
    protected int getMode() {
        return 2;
    }

    public ResultSet executeQuery() throws SQLException {
        // Logging comes before validation, so a statement that validateSelect rejects still shows
        // in the log.
        logQuery("Execute Query: [" + sql + "]");
        try {
            validateSelect();
            return runQuery();
        } catch (Exception e) {
            // Any exception from validation or running, an SQLException included, is rethrown as a
            // BoxSqlException carrying only the text ExceptionMessages gives.
            throw new BoxSqlException(ExceptionMessages.getMessage(e));
        }
    }

    public int executeUpdate() throws SQLException {
        logQuery("Execute Update: [" + sql + "]");
        try {
            validateUpdate();
            return runUpdate();
        } catch (Exception e) {
            throw new BoxSqlException(ExceptionMessages.getMessage(e));
        }
    }

    public boolean execute() throws SQLException {
        logQuery("Execute Statement: [" + sql + "]");
        try {
            // Unlike executeQuery and executeUpdate there is no validate step; whatever boolean
            // runStatement gives is returned.
            return runStatement();
        } catch (Exception e) {
            throw new BoxSqlException(ExceptionMessages.getMessage(e));
        }
    }

    /** Queues the statement with the values set now. */
    public void addBatch() throws SQLException {
        // Bindings are not cleared here, so calling addBatch again without new setter calls queues
        // the same values again.
        batch.add(statement.getParsedSql(), statement.getParameters());
    }

    @Override
    public void clearParameters() throws SQLException {
        super.clearParameters();
    }

    /** The columns of the last result; null before the statement has run. */
    public ResultSetMetaData getMetaData() throws SQLException {
        // result is set by running the statement.
        if (result == null) {
            return null;
        }
        try {
            // Only an EntityQueryResult carries an entity; any other result passes null, and the
            // metadata is built from its columns alone.
            EntityInstance entity = result instanceof EntityQueryResult ? ((EntityQueryResult) result).getEntity() : null;
            return context.createClassFactory().createResultSetMetaData(context, result.getColumns(), entity);
        } catch (Exception e) {
            throw new BoxSqlException(ExceptionMessages.getMessage(e));
        }
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        // The count comes from the parsed SQL, so it is known before any value is bound or the
        // statement has run.
        return context.createClassFactory().createPreparedParameterMetaData(statement.getParsedSql().getParameterCount());
    }

    /** Binds the value to the parameter at index, replacing an earlier one. */
    protected void bind(int index, Object value, int sqlType) throws SQLException {
        int count = statement.getParsedSql().getParameterCount();
        // With two ? markers, indexes 1 and 2 pass and 3 throws with a message naming 2; a
        // statement without markers rejects every index.
        if (index < 1 || index > count) {
            throw new BoxSqlException(MessageFormatter.format("Value out of range: the parameter index must be from 1 to {0}.", new Object[]{count}));
        }
        ParameterBinding binding = new ParameterBinding(index, value);
        List<ParameterBinding> params = statement.getParameters();
        // An earlier binding for the same index is removed first, so the list never holds two
        // values for one index.
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i).getIndex() == index) {
                params.remove(i);
                break;
            }
        }
        // The new binding goes last, so list order is the order of last setting: setting 2, then
        // 1, then 2 again leaves [1, 2].
        params.add(binding);
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // A null value is what stands for SQL NULL here.
        bind(parameterIndex, null, sqlType);
    }

    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        bind(parameterIndex, null, sqlType);
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        bind(parameterIndex, x, Types.BOOLEAN);
    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
        bind(parameterIndex, x, Types.TINYINT);
    }

    public void setShort(int parameterIndex, short x) throws SQLException {
        bind(parameterIndex, x, Types.SMALLINT);
    }

    public void setInt(int parameterIndex, int x) throws SQLException {
        bind(parameterIndex, x, Types.INTEGER);
    }

    public void setLong(int parameterIndex, long x) throws SQLException {
        bind(parameterIndex, x, Types.BIGINT);
    }

    public void setFloat(int parameterIndex, float x) throws SQLException {
        bind(parameterIndex, x, Types.REAL);
    }

    public void setDouble(int parameterIndex, double x) throws SQLException {
        bind(parameterIndex, x, Types.DOUBLE);
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        bind(parameterIndex, x, Types.DECIMAL);
    }

    public void setString(int parameterIndex, String x) throws SQLException {
        bind(parameterIndex, x, Types.VARCHAR);
    }

    public void setNString(int parameterIndex, String x) throws SQLException {
        bind(parameterIndex, x, Types.NVARCHAR);
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        // Null stays null rather than becoming empty Base64 text.
        bind(parameterIndex, x == null ? null : StringUtils.toBase64(x), Types.VARBINARY);
    }

    public void setDate(int parameterIndex, Date x) throws SQLException {
        bind(parameterIndex, x, Types.DATE);
    }

    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        setDate(parameterIndex, x);
    }

    public void setTime(int parameterIndex, Time x) throws SQLException {
        bind(parameterIndex, x, Types.TIME);
    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        setTime(parameterIndex, x);
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        bind(parameterIndex, x, Types.TIMESTAMP);
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        setTimestamp(parameterIndex, x);
    }

    public void setURL(int parameterIndex, URL x) throws SQLException {
        bind(parameterIndex, x == null ? null : x.toString(), Types.VARCHAR);
    }

    public void setObject(int parameterIndex, Object x) throws SQLException {
        // A byte array takes the setBytes path and is bound as Base64 text; any other object, null
        // included, is bound as it is.
        if (x instanceof byte[]) {
            setBytes(parameterIndex, (byte[]) x);
        } else {
            bind(parameterIndex, x, Types.JAVA_OBJECT);
        }
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        // The choice is made from the runtime class of x alone; targetSqlType does not change it.
        setObject(parameterIndex, x);
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        setObject(parameterIndex, x);
    }

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        // The whole stream is read and decoded as US-ASCII; bytes above 127 are malformed in that
        // charset and become replacement characters.
        bind(parameterIndex, x == null ? null : new String(readBytes(x), StandardCharsets.US_ASCII), Types.LONGVARCHAR);
    }

    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        setAsciiStream(parameterIndex, x);
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        setAsciiStream(parameterIndex, x);
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        // The stream is read to its end, then bound as Base64 text through setBytes.
        setBytes(parameterIndex, x == null ? null : readBytes(x));
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        setBinaryStream(parameterIndex, x);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        setBinaryStream(parameterIndex, x);
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        // A null reader binds SQL NULL, not empty text.
        if (reader == null) {
            bind(parameterIndex, null, Types.LONGVARCHAR);
            return;
        }
        StringWriter text = new StringWriter();
        try {
            // The reader is read to its end and not closed here, so closing stays with the caller.
            reader.transferTo(text);
        } catch (Exception e) {
            // On a read failure nothing is bound, so any value set earlier for this index stays in
            // place.
            throw new BoxSqlException(ExceptionMessages.getMessage(e));
        }
        bind(parameterIndex, text.toString(), Types.LONGVARCHAR);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        setCharacterStream(parameterIndex, reader);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        setCharacterStream(parameterIndex, reader);
    }

    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        // The N forms share the plain character path and bind under LONGVARCHAR, not NVARCHAR.
        setCharacterStream(parameterIndex, value);
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        setCharacterStream(parameterIndex, value);
    }

    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        // The unsupported setters throw at once, before any index check, so even a bad index gives
        // the not-supported error.
        throw notSupported();
    }

    public void setRef(int parameterIndex, Ref x) throws SQLException {
        throw notSupported();
    }

    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        throw notSupported();
    }

    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        throw notSupported();
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        throw notSupported();
    }

    public void setClob(int parameterIndex, Clob x) throws SQLException {
        throw notSupported();
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        throw notSupported();
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw notSupported();
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        throw notSupported();
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throw notSupported();
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw notSupported();
    }

    public void setArray(int parameterIndex, Array x) throws SQLException {
        throw notSupported();
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw notSupported();
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        throw notSupported();
    }

    /**
     * Returns the exception instead of throwing it, so each caller can write throw notSupported()
     * and end its body with a throw.
     */
    protected static SQLException notSupported() {
        return new BoxSqlException(MessageFormatter.format("Feature is not supported."));
    }

    private static byte[] readBytes(InputStream in) throws SQLException {
        try {
            // The whole content is held in memory, and the stream is left open for the caller.
            return in.readAllBytes();
        } catch (Exception e) {
            // The IOException is wrapped, so callers only have to deal with SQLException.
            throw new BoxSqlException(ExceptionMessages.getMessage(e));
        }
    }
}
