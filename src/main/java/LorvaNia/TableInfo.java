/*
 * Holds one table's metadata as immutable values. Each of the five fields is set once in the
 * constructor and only read back through its getter, so an instance can be shared without copying.
 */
package LorvaNia;

/**
 * A table or view as DatabaseMetaData.getTables reports it.
 */
public class TableInfo {

    private final String catalog;
    private final String schema;
    private final String name;
    private final String type;
    private final String description;

    /**
     * Values are stored as given; none is checked, trimmed or defaulted, so a null argument stays
     * null in its getter.
     */
    public TableInfo(String catalog, String schema, String name, String type, String description) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    /** "TABLE" or "VIEW". */
    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
