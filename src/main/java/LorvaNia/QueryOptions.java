package LorvaNia;

import java.util.Hashtable;

/**
 * Named options, names without regard to case: the options of a query (QueryUrlBuilder) and the
 * entries of a table's keys and indexes (DataDriver.getTableKeys: "ColumnName", "KeyName").
 */
public class QueryOptions {

    private final Hashtable<String, String> options = new Hashtable<String, String>();

    public String getOption(String name) {
        return options.get(name.toLowerCase());
    }

    public void setOption(String name, String value) {
        options.put(name.toLowerCase(), value);
    }
}
