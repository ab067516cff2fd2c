package LorvaNia;

/**
 * The value bound to the parameter at a 1-based index, with its java.sql.Types type. An output
 * parameter gets its value after the call.
 */
public class ParameterBinding {

    private final int index;
    private Object value;
    private int sqlType;
    private boolean output;

    public ParameterBinding(int index, Object value, int sqlType) {
        this.index = index;
        this.value = value;
        this.sqlType = sqlType;
    }

    public int getIndex() {
        return index;
    }

    public Object getValue() {
        return value;
    }

    public int getSqlType() {
        return sqlType;
    }

    public boolean isOutput() {
        return output;
    }

    public void setOutput(int sqlType) {
        this.output = true;
        this.sqlType = sqlType;
    }
}
