package LorvaNia;

/**
 * The value bound to the parameter at a 1-based index.
 */
public class ParameterBinding {

    private final int index;
    private Object value;

    public ParameterBinding(int index, Object value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public Object getValue() {
        return value;
    }
}
