/*
 * Implements JDBC's callable statement over the prepared statement. The constructor records, for
 * each ? in order, the name it has in an EXEC call, and CallableMetadata keeps these names with
 * each parameter's mode and type. registerOutParameter marks a parameter as OUT and binds a null
 * when it has no value yet. After execute or executeUpdate, readOutput copies the result's rows so
 * the caller's result set and a private output cursor each walk them. Every getter reads from that
 * cursor, by column name or through outputColumn, and every by-name setter turns the name into an
 * index and calls the indexed setter.
 */
package LorvaNia;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * A procedure call: EXEC name [@Param =] value, ... or {call name(?, ...)}, with IN and OUT
 * parameters. Parameters are set by index or by the name they are given in the call. When OUT
 * parameters are registered, execute and executeUpdate read their values from the first row the
 * call returns: the column named like the parameter, or else the column at the parameter's place
 * among the OUT parameters.
 */
public abstract class CallableStatementImpl extends PreparedStatementImpl {

    /**
     * One entry per ? of the parsed command; shared with the parameter metadata this statement
     * hands out.
     */
    private final CallableMetadata metadata;
    /**
     * Cursor on the first row of the last call; null before any run, when no OUT parameter is
     * registered, or when the call gave a row count.
     */
    private ResultSet output;

    public CallableStatementImpl(String command, ConnectionContext context) throws SQLException {
        super(command, context);
        // The names array has one slot per ? in the parsed command; without an EXEC form every
        // name stays null, so only by-index access works.
        ParsedSql parsed = statement.getParsedSql();
        String[] names = new String[parsed.getParameterCount()];
        ExecStatement exec = parsed.getExec();
        if (exec != null) {
            // Right after parsing, a ? is the argument that has no value yet.
            int n = 0;
            for (Parameter p : exec.getParameters()) {
                // The guard keeps more unfilled arguments than ? slots from overrunning the array;
                // EXEC p @A = 'x', @B = ?, ? gives names {B's name, null}.
                if (p.getValueNode().getValue() == null && n < names.length) {
                    names[n++] = p.getName();
                }
            }
        }
        // All parameters start as IN with type VARCHAR until registered as OUT.
        this.metadata = new CallableMetadata(names);
    }

    @Override
    protected int getMode() {
        // The base statement runs this statement's commands in procedure mode.
        return StatementFactory.PROCEDURE_MODE;
    }

    @Override
    public boolean execute() throws SQLException {
        // The base execution sets result; readOutput must follow it, and it swaps result for a
        // copy, so the return value is taken first.
        boolean hasRows = super.execute();
        readOutput();
        return hasRows;
    }

    @Override
    public int executeUpdate() throws SQLException {
        // The count comes from the base call; readOutput still runs, but a row-count result leaves
        // output null.
        int count = super.executeUpdate();
        readOutput();
        return count;
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        // Built from this statement's CallableMetadata, so modes and types follow the OUT
        // registrations.
        return context.createClassFactory().createCallableParameterMetaData(metadata);
    }

    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        ParameterBinding binding = null;
        // Scans every binding; when several share the index, the last one found is kept.
        for (ParameterBinding p : statement.getParameters()) {
            if (p.getIndex() == parameterIndex) {
                binding = p;
            }
        }
        // An OUT parameter with no value yet gets a null of its type bound so the call has
        // something at that place; one already set keeps its value and acts as IN and OUT.
        if (binding == null) {
            bind(parameterIndex, null, sqlType);
        }
        // Registering again overwrites the recorded type.
        metadata.setOutput(parameterIndex, sqlType);
    }

    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        // The scale is not kept; the parameter is registered by type alone.
        registerOutParameter(parameterIndex, sqlType);
    }

    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
        // The type name is not kept either.
        registerOutParameter(parameterIndex, sqlType);
    }

    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        // The name is resolved through indexOf, which throws when no parameter in the call has
        // that name.
        registerOutParameter(indexOf(parameterName), sqlType);
    }

    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        registerOutParameter(indexOf(parameterName), sqlType);
    }

    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        registerOutParameter(indexOf(parameterName), sqlType);
    }

    private void readOutput() throws SQLException {
        // Cleared first so values from an earlier run cannot be read after a run that returns
        // none.
        output = null;
        boolean anyOutput = false;
        // True when at least one parameter is registered as OUT.
        for (int i = 1; i <= metadata.getParameterCount(); i++) {
            anyOutput |= metadata.isOutput(i);
        }
        // A row count has no rows to read, and with no OUT parameter the result is left as the
        // base execution made it.
        if (anyOutput && result != null && !(result instanceof RowCountResult)) {
            // The rows are read once and kept: the OUT values and the result set each get their own cursor.
            try {
                Column[] columns = result.getColumns();
                List<Object[]> rows = new ArrayList<Object[]>();
                // Drains every row, reading each column by its 0-based index.
                while (result.next()) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = result.getValue(i);
                    }
                    rows.add(row);
                }
                // Keeps the entity when there is one so both copies describe the same table.
                EntityInstance entity = result instanceof EntityQueryResult ? ((EntityQueryResult) result).getEntity() : null;
                // The caller's result is replaced by a fresh result over the copied rows, so it
                // still starts before the first row.
                result = new EntityQueryResult(entity, columns, rows);
                // A second result over the same rows list gives the OUT values their own cursor.
                output = context.createClassFactory().createResultSet(new EntityQueryResult(entity, columns, rows), context);
            } catch (Exception e) {
                // Any failure while reading or copying the rows is reported as a BoxSqlException
                // with its message.
                throw new BoxSqlException(ExceptionMessages.getMessage(e));
            }
            // Puts the cursor on the first row, whose columns hold the OUT values.
            output.next();
        }
    }

    private ResultSet output() throws SQLException {
        // Null here means the statement has not run, nothing was registered as OUT, or the call
        // gave a row count.
        if (output == null) {
            throw new BoxSqlException(MessageFormatter.format("No output parameter values: the call has not run, or returned no row."));
        }
        return output;
    }

    /** The index of the parameter given that name in the call (without regard to case or @). */
    private int indexOf(String parameterName) throws SQLException {
        // indexOf("@Name") with names {"Name"} returns 1: both sides lose a leading @ and compare
        // ignoring case; positional parameters, whose names are null, are skipped.
        String name = outputName(parameterName);
        for (int i = 1; i <= metadata.getParameterCount(); i++) {
            if (metadata.getParameterName(i) != null && outputName(metadata.getParameterName(i)).equalsIgnoreCase(name)) {
                return i;
            }
        }
        // No parameter of the call has that name.
        throw new BoxSqlException(MessageFormatter.format("Parameter [{0}] was not found.", new Object[]{parameterName}));
    }

    private static String outputName(String parameterName) {
        // Strips one leading @ only, so "@@x" becomes "@x".
        return parameterName.startsWith("@") ? parameterName.substring(1) : parameterName;
    }

    /** The column of the output row that holds the OUT parameter at parameterIndex. */
    private int outputColumn(int parameterIndex) throws SQLException {
        // The index must be within 1 to the parameter count and registered as OUT.
        if (parameterIndex < 1 || parameterIndex > metadata.getParameterCount() || !metadata.isOutput(parameterIndex)) {
            throw new BoxSqlException(MessageFormatter.format("Parameter {0} was not registered as an output parameter.", new Object[]{parameterIndex}));
        }
        String name = metadata.getParameterName(parameterIndex);
        if (name != null) {
            try {
                // A named parameter first looks for an output column of its name without @.
                return output().findColumn(outputName(name));
            } catch (SQLException e) {
                // Not a column of the output row: taken by its place below.
            }
        }
        // Otherwise its place among the OUT parameters is the column: with 1 IN, 2 OUT and 3 OUT,
        // parameter 3 reads column 2.
        int place = 0;
        for (int i = 1; i <= parameterIndex; i++) {
            if (metadata.isOutput(i)) {
                place++;
            }
        }
        return place;
    }

    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        // By-name getters read the column named like the parameter without checking that it was
        // registered or named in the call.
        return output().getObject(outputName(parameterName), type);
    }

    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        // By-index getters map the parameter to its output column first.
        return output().getObject(outputColumn(parameterIndex), type);
    }

    public Array getArray(String parameterName) throws SQLException {
        return output().getArray(outputName(parameterName));
    }

    public Array getArray(int parameterIndex) throws SQLException {
        return output().getArray(outputColumn(parameterIndex));
    }

    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        return output().getBigDecimal(outputName(parameterName));
    }

    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        return output().getBigDecimal(outputColumn(parameterIndex));
    }

    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        // Passes the scale on to the result set's own scaled read.
        return output().getBigDecimal(outputColumn(parameterIndex), scale);
    }

    public Blob getBlob(String parameterName) throws SQLException {
        return output().getBlob(outputName(parameterName));
    }

    public Blob getBlob(int parameterIndex) throws SQLException {
        return output().getBlob(outputColumn(parameterIndex));
    }

    public Clob getClob(String parameterName) throws SQLException {
        return output().getClob(outputName(parameterName));
    }

    public Clob getClob(int parameterIndex) throws SQLException {
        return output().getClob(outputColumn(parameterIndex));
    }

    public Date getDate(String parameterName) throws SQLException {
        return output().getDate(outputName(parameterName));
    }

    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        // The calendar is passed through to the result set's date conversion.
        return output().getDate(outputName(parameterName), cal);
    }

    public Date getDate(int parameterIndex) throws SQLException {
        return output().getDate(outputColumn(parameterIndex));
    }

    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        return output().getDate(outputColumn(parameterIndex), cal);
    }

    public NClob getNClob(String parameterName) throws SQLException {
        return output().getNClob(outputName(parameterName));
    }

    public NClob getNClob(int parameterIndex) throws SQLException {
        return output().getNClob(outputColumn(parameterIndex));
    }

    public Object getObject(String parameterName) throws SQLException {
        return output().getObject(outputName(parameterName));
    }

    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        // The type map goes to the result set unchanged.
        return output().getObject(outputName(parameterName), map);
    }

    public Object getObject(int parameterIndex) throws SQLException {
        return output().getObject(outputColumn(parameterIndex));
    }

    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
        // Same mapping through outputColumn, with the type map passed along.
        return output().getObject(outputColumn(parameterIndex), map);
    }

    public Reader getCharacterStream(String parameterName) throws SQLException {
        return output().getCharacterStream(outputName(parameterName));
    }

    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        return output().getCharacterStream(outputColumn(parameterIndex));
    }

    public Reader getNCharacterStream(String parameterName) throws SQLException {
        return output().getNCharacterStream(outputName(parameterName));
    }

    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        return output().getNCharacterStream(outputColumn(parameterIndex));
    }

    public Ref getRef(String parameterName) throws SQLException {
        return output().getRef(outputName(parameterName));
    }

    public Ref getRef(int parameterIndex) throws SQLException {
        return output().getRef(outputColumn(parameterIndex));
    }

    public RowId getRowId(String parameterName) throws SQLException {
        return output().getRowId(outputName(parameterName));
    }

    public RowId getRowId(int parameterIndex) throws SQLException {
        return output().getRowId(outputColumn(parameterIndex));
    }

    public SQLXML getSQLXML(String parameterName) throws SQLException {
        return output().getSQLXML(outputName(parameterName));
    }

    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        return output().getSQLXML(outputColumn(parameterIndex));
    }

    public String getNString(String parameterName) throws SQLException {
        return output().getNString(outputName(parameterName));
    }

    public String getNString(int parameterIndex) throws SQLException {
        return output().getNString(outputColumn(parameterIndex));
    }

    public String getString(String parameterName) throws SQLException {
        return output().getString(outputName(parameterName));
    }

    public String getString(int parameterIndex) throws SQLException {
        return output().getString(outputColumn(parameterIndex));
    }

    public Time getTime(String parameterName) throws SQLException {
        return output().getTime(outputName(parameterName));
    }

    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        return output().getTime(outputName(parameterName), cal);
    }

    public Time getTime(int parameterIndex) throws SQLException {
        return output().getTime(outputColumn(parameterIndex));
    }

    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        // Index mapping as for every by-index getter; the calendar goes to the result set.
        return output().getTime(outputColumn(parameterIndex), cal);
    }

    public Timestamp getTimestamp(String parameterName) throws SQLException {
        return output().getTimestamp(outputName(parameterName));
    }

    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        return output().getTimestamp(outputName(parameterName), cal);
    }

    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        return output().getTimestamp(outputColumn(parameterIndex));
    }

    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        return output().getTimestamp(outputColumn(parameterIndex), cal);
    }

    public URL getURL(String parameterName) throws SQLException {
        return output().getURL(outputName(parameterName));
    }

    public URL getURL(int parameterIndex) throws SQLException {
        return output().getURL(outputColumn(parameterIndex));
    }

    public boolean getBoolean(String parameterName) throws SQLException {
        return output().getBoolean(outputName(parameterName));
    }

    public boolean getBoolean(int parameterIndex) throws SQLException {
        return output().getBoolean(outputColumn(parameterIndex));
    }

    public boolean wasNull() throws SQLException {
        // Refers to the last value read from the output cursor, whichever getter read it.
        return output().wasNull();
    }

    public byte getByte(String parameterName) throws SQLException {
        return output().getByte(outputName(parameterName));
    }

    public byte getByte(int parameterIndex) throws SQLException {
        return output().getByte(outputColumn(parameterIndex));
    }

    public byte[] getBytes(String parameterName) throws SQLException {
        // Reads the column's bytes from the copied rows.
        return output().getBytes(outputName(parameterName));
    }

    public byte[] getBytes(int parameterIndex) throws SQLException {
        return output().getBytes(outputColumn(parameterIndex));
    }

    public double getDouble(String parameterName) throws SQLException {
        return output().getDouble(outputName(parameterName));
    }

    public double getDouble(int parameterIndex) throws SQLException {
        return output().getDouble(outputColumn(parameterIndex));
    }

    public float getFloat(String parameterName) throws SQLException {
        return output().getFloat(outputName(parameterName));
    }

    public float getFloat(int parameterIndex) throws SQLException {
        return output().getFloat(outputColumn(parameterIndex));
    }

    public int getInt(String parameterName) throws SQLException {
        return output().getInt(outputName(parameterName));
    }

    public int getInt(int parameterIndex) throws SQLException {
        return output().getInt(outputColumn(parameterIndex));
    }

    public long getLong(String parameterName) throws SQLException {
        return output().getLong(outputName(parameterName));
    }

    public long getLong(int parameterIndex) throws SQLException {
        return output().getLong(outputColumn(parameterIndex));
    }

    public short getShort(String parameterName) throws SQLException {
        return output().getShort(outputName(parameterName));
    }

    public short getShort(int parameterIndex) throws SQLException {
        // The numeric getters leave conversion of the stored value to the result set.
        return output().getShort(outputColumn(parameterIndex));
    }

    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        // By-name setters resolve the name with indexOf, so only parameters named in an EXEC call
        // can be set this way.
        setAsciiStream(indexOf(parameterName), x);
    }

    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        setAsciiStream(indexOf(parameterName), x, length);
    }

    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        setAsciiStream(indexOf(parameterName), x, length);
    }

    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        setBigDecimal(indexOf(parameterName), x);
    }

    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        setBinaryStream(indexOf(parameterName), x);
    }

    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        setBinaryStream(indexOf(parameterName), x, length);
    }

    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        setBinaryStream(indexOf(parameterName), x, length);
    }

    public void setBlob(String parameterName, Blob x) throws SQLException {
        setBlob(indexOf(parameterName), x);
    }

    public void setBlob(String parameterName, InputStream x) throws SQLException {
        setBlob(indexOf(parameterName), x);
    }

    public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
        setBlob(indexOf(parameterName), x, length);
    }

    public void setBoolean(String parameterName, boolean x) throws SQLException {
        setBoolean(indexOf(parameterName), x);
    }

    public void setByte(String parameterName, byte x) throws SQLException {
        setByte(indexOf(parameterName), x);
    }

    public void setBytes(String parameterName, byte[] x) throws SQLException {
        // The bytes are bound at the parameter's index like any indexed set.
        setBytes(indexOf(parameterName), x);
    }

    public void setCharacterStream(String parameterName, Reader x) throws SQLException {
        setCharacterStream(indexOf(parameterName), x);
    }

    public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException {
        setCharacterStream(indexOf(parameterName), x, length);
    }

    public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
        setCharacterStream(indexOf(parameterName), x, length);
    }

    public void setClob(String parameterName, Clob x) throws SQLException {
        setClob(indexOf(parameterName), x);
    }

    public void setClob(String parameterName, Reader x) throws SQLException {
        setClob(indexOf(parameterName), x);
    }

    public void setClob(String parameterName, Reader x, long length) throws SQLException {
        setClob(indexOf(parameterName), x, length);
    }

    public void setDate(String parameterName, Date x) throws SQLException {
        setDate(indexOf(parameterName), x);
    }

    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        setDate(indexOf(parameterName), x, cal);
    }

    public void setDouble(String parameterName, double x) throws SQLException {
        setDouble(indexOf(parameterName), x);
    }

    public void setFloat(String parameterName, float x) throws SQLException {
        setFloat(indexOf(parameterName), x);
    }

    public void setInt(String parameterName, int x) throws SQLException {
        setInt(indexOf(parameterName), x);
    }

    public void setLong(String parameterName, long x) throws SQLException {
        setLong(indexOf(parameterName), x);
    }

    public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
        setNCharacterStream(indexOf(parameterName), x);
    }

    public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
        setNCharacterStream(indexOf(parameterName), x, length);
    }

    public void setNClob(String parameterName, NClob x) throws SQLException {
        setNClob(indexOf(parameterName), x);
    }

    public void setNClob(String parameterName, Reader x) throws SQLException {
        setNClob(indexOf(parameterName), x);
    }

    public void setNClob(String parameterName, Reader x, long length) throws SQLException {
        setNClob(indexOf(parameterName), x, length);
    }

    public void setNString(String parameterName, String x) throws SQLException {
        setNString(indexOf(parameterName), x);
    }

    public void setNull(String parameterName, int sqlType) throws SQLException {
        // Binds a typed null at the named parameter's index.
        setNull(indexOf(parameterName), sqlType);
    }

    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        // The type name goes to the indexed setNull.
        setNull(indexOf(parameterName), sqlType, typeName);
    }

    public void setObject(String parameterName, Object x) throws SQLException {
        // The object's type is left to the indexed setObject.
        setObject(indexOf(parameterName), x);
    }

    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        setObject(indexOf(parameterName), x, targetSqlType);
    }

    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        // Target type and scale are passed on unchanged.
        setObject(indexOf(parameterName), x, targetSqlType, scale);
    }

    public void setRowId(String parameterName, RowId x) throws SQLException {
        setRowId(indexOf(parameterName), x);
    }

    public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
        setSQLXML(indexOf(parameterName), x);
    }

    public void setShort(String parameterName, short x) throws SQLException {
        setShort(indexOf(parameterName), x);
    }

    public void setString(String parameterName, String x) throws SQLException {
        // A name that matches no parameter throws before anything is bound.
        setString(indexOf(parameterName), x);
    }

    public void setTime(String parameterName, Time x) throws SQLException {
        setTime(indexOf(parameterName), x);
    }

    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        setTime(indexOf(parameterName), x, cal);
    }

    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        setTimestamp(indexOf(parameterName), x);
    }

    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        setTimestamp(indexOf(parameterName), x, cal);
    }

    public void setURL(String parameterName, URL x) throws SQLException {
        // Delegates like the other by-name setters.
        setURL(indexOf(parameterName), x);
    }
}
