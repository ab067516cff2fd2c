package LorvaNia;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One declared column, input or output of an operation, or a column of a created table.
 * Properties written with the other: prefix are kept in otherProperties under their lower-cased
 * local name, for example "outputname".
 */
public class ColumnDefinition {
	public String name = null;
	public String description = "";
	public String dataType = "string";
	/** null when the column has no default. */
	public String defaultValue = null;
	public String source = "";
	public String style = "";
	public String group = "";
	public String other = "";
	public String alias = "";
	public String properties = "";
	public String columnSize = "";
	public String scale = "";
	public String references = "";
	public boolean required = false;
	public boolean key = false;
	public boolean readOnly = false;
	public boolean normalized = false;
	public boolean nullable = true;
	/** -1 undefined, 0 false, 1 true. */
	public int validate = -1;
	/** The allowed values, or null when any value is allowed. */
	public Vector values = null;
	public Hashtable otherProperties = new Hashtable();

	/** columnSize as a number, 0 when it is not given. */
	public int getSize() {
		return StringUtils.toInt(columnSize, 0);
	}
}
