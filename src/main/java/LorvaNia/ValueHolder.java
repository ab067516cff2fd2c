package LorvaNia;

/**
 * A text value filled in by the method it is given to (an out parameter).
 */
public class ValueHolder
{
    private String value;

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
