/*
 * Describes a table by its name, its rows as JSON objects and an optional column catalog. When
 * there is no catalog, the columns are derived from the keys of the first row.
 */
package LorvaNia;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a table definition.
 *
 */
class TableDefinition
{
	private String name;
	private ColumnCatalog columns;
	private List<JsonObject> children;

	/**
	 * @param name
	 * @param colDefList
	 * @param children
	 */
	public TableDefinition(String name, List <Column> colDefList, List<JsonObject> children)
	{
		this.name = name;
		// A null list leaves the catalog null, which getColumns treats as a signal to derive the
		// columns from the rows.
		columns = colDefList != null ? new ColumnCatalog(colDefList.toArray(new Column[colDefList.size()])) : null;
		this.children = children;
	}

	/**
	 * @param columnNames
	 */
	public void addColumnNames(List<String> columnNames)
	{
		if(columnNames != null)
		{
			if(columns == null)
				columns = new ColumnCatalog();

			// Names already in the catalog are skipped, and the catalog is refreshed only when at
			// least one new column was added.
			boolean updated = false;
			for(String columnName : columnNames)
			{
				if(!columns.contains(columnName))
				{
					// The column name is used for both constructor arguments.
					columns.add(new Column(columnName, columnName));
					updated = true;
				}
			}

			if(updated)
				columns.refresh();
		}
	}

	public String getName()
	{
		return name;
	}

	public Column[] getColumns()
	{
		ArrayList<Column> colList = new ArrayList<Column>();
		if (columns != null) {
			return columns.getColumns();
		}
		else
		{
			// without column info, take the column names from the first row
			if (children.size() > 0) {
				for (String col : children.get(0).getKeys()) {
					colList.add(new Column(col, col));
				}
			}
			return colList.toArray(new Column[colList.size()]);
		}
	}

	/**
	 * @return
	 */
	public List<JsonObject> getChildren()
	{
		// The copy holds the same row objects, so adding to the returned list leaves this table
		// unchanged, but editing a row does not.
		List<JsonObject> clone = new ArrayList<JsonObject>();
		for(JsonObject obj : children)
		{
			clone.add(obj);
		}

		return clone;
	}

	/**
	 * @param row
	 */
	public void addChild(JsonObject row)
	{
		// Rows are appended to the list that was given to the constructor.
		children.add(row);
	}
}
