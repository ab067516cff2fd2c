/*
 * Holds an immutable three-part table name; each part is fixed in the constructor and read back by
 * its getter, and a null part is stored as given.
 */
package LorvaNia;

/**
 * A table named in a statement: [catalog.][schema.]name, without quoting.
 */
public class TableReference {
	private final String catalog;
	private final String schema;
	private final String name;

	public TableReference( String catalog, String schema, String name ) {
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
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
}
