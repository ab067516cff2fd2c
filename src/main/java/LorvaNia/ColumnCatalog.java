package LorvaNia;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A table's columns in order, found by name without regard to case.
 */
public class ColumnCatalog {

    private final ArrayList<Column> columns = new ArrayList<Column>();
    private final Hashtable<String, Column> byName = new Hashtable<String, Column>();

    public ColumnCatalog() {
    }

    public ColumnCatalog(Column[] columns) {
        for (Column c : columns) {
            this.columns.add(c);
        }
        refresh();
    }

    public Column[] getColumns() {
        return columns.toArray(new Column[columns.size()]);
    }

    /** Adds a column; it is found by name after refresh. */
    public void add(Column column) {
        columns.add(column);
    }

    /** Rebuilds the lookup by name after add. */
    public void refresh() {
        byName.clear();
        for (Column c : columns) {
            byName.put(c.getName().toLowerCase(), c);
        }
    }

    public boolean contains(String name) {
        return byName.containsKey(name.toLowerCase());
    }

    public Column getColumn(String name) throws ApiException {
        Column c = byName.get(name.toLowerCase());
        if (c == null) {
            throw new ApiException("ExecuteException", "Column [{0}] was not found.", name);
        }
        return c;
    }
}
