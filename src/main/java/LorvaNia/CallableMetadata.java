package LorvaNia;

import java.sql.ParameterMetaData;
import java.sql.Types;

/**
 * The ? parameters (1-based) of a callable statement: the name each is
 * given in the call (EXEC proc @Name = ?), null when given by position, and whether it is an
 * output parameter.
 */
public class CallableMetadata {

    private final String[] names;
    private final int[] types;
    private final boolean[] output;

    public CallableMetadata(String[] names) {
        this.names = names;
        this.types = new int[names.length];
        this.output = new boolean[names.length];
        java.util.Arrays.fill(types, Types.VARCHAR);
    }

    public int getParameterCount() {
        return names.length;
    }

    public String getParameterName(int index) {
        return names[index - 1];
    }

    public int getParameterType(int index) {
        return types[index - 1];
    }

    public int getParameterMode(int index) {
        return output[index - 1] ? ParameterMetaData.parameterModeOut : ParameterMetaData.parameterModeIn;
    }

    public boolean isOutput(int index) {
        return output[index - 1];
    }

    public void setOutput(int index, int sqlType) {
        output[index - 1] = true;
        types[index - 1] = sqlType;
    }
}
