/*
 * Reports each ? parameter's mode and type from the statement's CallableMetadata, after the
 * inherited check validates the 1-based index; the superclass gets the metadata's own count, so
 * both agree on how many there are.
 */
package LorvaNia;

import java.sql.SQLException;

/**
 * The ? parameters of a callable statement, with the modes and types of its CallableMetadata.
 */
public abstract class CallableParameterMetaDataImpl extends PreparedParameterMetaDataImpl {

    private final CallableMetadata metadata;

    public CallableParameterMetaDataImpl(CallableMetadata metadata) throws SQLException {
        super(metadata.getParameterCount());
        this.metadata = metadata;
    }

    @Override
    public int getParameterMode(int param) throws SQLException {
        check(param);
        return metadata.getParameterMode(param);
    }

    @Override
    public int getParameterType(int param) throws SQLException {
        check(param);
        return metadata.getParameterType(param);
    }
}
