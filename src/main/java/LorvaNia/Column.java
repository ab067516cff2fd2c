package LorvaNia;

import java.sql.Types;
import java.util.Hashtable;

/**
 * A column of a table or a result: its name, the label a caller sees, its java.sql.Types type and
 * size, and named properties (those of the script's attr element, read with getProperty).
 */
public class Column {

    private final String name;
    private String label;
    private int type;
    private int size;
    private int scale;
    private boolean nullable = true;
    private boolean readOnly;
    private boolean key;
    private boolean special;
    private String tableName;
    private String description;
    private final Hashtable<String, String> properties = new Hashtable<String, String>();

    /** A text column. */
    public Column(String name, String label) {
        this(name, Types.VARCHAR, 2000);
        this.label = label;
    }

    public Column(String name, int type, int size) {
        this.name = name;
        this.label = name;
        this.type = type;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    /** A pseudo-column: an input of the table's script rather than a column of its rows. */
    public boolean isSpecial() {
        return special;
    }

    public void setSpecial(boolean special) {
        this.special = special;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The named property, null when not set; names without regard to case. */
    public String getProperty(String key) {
        return properties.get(key.toLowerCase());
    }

    public void setProperty(String key, String value) {
        properties.put(key.toLowerCase(), value);
    }
}
