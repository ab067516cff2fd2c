/*
 * Reports parameter metadata from one number, the count given at construction, and asks nothing of
 * the statement itself. Each method that takes an index first passes it through check, then
 * answers the same for every parameter: IN mode, VARCHAR, precision and scale 0, nullability
 * unknown. The type name, class name and sign are looked up from that VARCHAR type through
 * ResultSetMetaDataImpl, so they are checked too.
 */
package LorvaNia;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The ? parameters of a prepared statement: their count; each is an IN parameter of text.
 */
public abstract class PreparedParameterMetaDataImpl implements ParameterMetaData {

    private final int count;

    /**
     * The count is stored as given; with zero or a negative count, check rejects every index, so
     * each per-parameter method throws.
     */
    public PreparedParameterMetaDataImpl(int count) throws SQLException {
        this.count = count;
    }

    @Override
    public int getParameterCount() throws SQLException {
        return count;
    }

    @Override
    public int getParameterMode(int param) throws SQLException {
        check(param);
        return parameterModeIn;
    }

    @Override
    public int getParameterType(int param) throws SQLException {
        check(param);
        return Types.VARCHAR;
    }

    @Override
    public String getParameterTypeName(int param) throws SQLException {
        // The index is checked inside getParameterType, so a bad index throws before any name
        // lookup.
        return ResultSetMetaDataImpl.typeName(getParameterType(param));
    }

    @Override
    public String getParameterClassName(int param) throws SQLException {
        return ResultSetMetaDataImpl.className(getParameterType(param));
    }

    @Override
    public int getPrecision(int param) throws SQLException {
        check(param);
        return 0;
    }

    @Override
    public int getScale(int param) throws SQLException {
        check(param);
        return 0;
    }

    @Override
    public int isNullable(int param) throws SQLException {
        check(param);
        return parameterNullableUnknown;
    }

    @Override
    public boolean isSigned(int param) throws SQLException {
        return ResultSetMetaDataImpl.isSignedType(getParameterType(param));
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself can be handed out; there is no wrapped object, so any other
        // interface throws.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new BoxSqlException(MessageFormatter.format("Feature is not supported."));
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    protected void check(int param) throws SQLException {
        // With a count of 3, indexes 1 to 3 pass while 0 and 4 throw, the message naming 3; the
        // bound comes from getParameterCount, so a subclass overriding it changes the accepted
        // range.
        if (param < 1 || param > getParameterCount()) {
            throw new BoxSqlException(MessageFormatter.format("Value out of range: the parameter index must be from 1 to {0}.", new Object[]{getParameterCount()}));
        }
    }
}
