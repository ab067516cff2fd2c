/*
 * Holds five values set once in the constructor and read back through getters. The parameters
 * array is stored and returned as the same reference, so a change to its elements through either
 * end shows through the other.
 */
package LorvaNia;

/**
 * A stored procedure as DatabaseMetaData.getProcedures reports it, with its parameters as
 * columns (for getProcedureColumns).
 */
public class ProcedureInfo {

    private final String catalog;
    private final String schema;
    private final String name;
    private final String description;
    private final Column[] parameters;

    public ProcedureInfo(String catalog, String schema, String name, String description, Column[] parameters) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.description = description;
        this.parameters = parameters;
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

    public String getDescription() {
        return description;
    }

    /**
     * Returns whatever was passed in, so null stays null and no empty array is put in its place.
     */
    public Column[] getParameters() {
        return parameters;
    }
}
