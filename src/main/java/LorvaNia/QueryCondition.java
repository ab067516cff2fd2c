package LorvaNia;

/**
 * One URL condition gathered from the WHERE clause: the key it is sent under, its value, the
 * column's own name (for messages) and the SQL operator.
 */
public class QueryCondition
{
    public String key;
    public String value;
    public String internalName;
    public String operator;

    /** A condition made by folding others (a range): "=" on the key itself. */
    public QueryCondition(String key, String value)
    {
        this(key, value, key, "=");
    }

    public QueryCondition(String key, String value, String internalName, String operator)
    {
        this.key = key;
        this.value = value;
        this.internalName = internalName;
        this.operator = operator;
    }
}
