package LorvaNia;

import java.util.ArrayList;
import java.util.List;

/**
 * CREATE TABLE [IF NOT EXISTS] table (name type[(size[, scale])] [NOT NULL | NULL] [DEFAULT value],
 * ...).
 */
public class CreateTableStatement extends EntityInstance {
	final List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
	boolean ifNotExists;

	public List<ColumnDefinition> getColumns() {
		return columns;
	}

	/** Was IF NOT EXISTS given: an existing table is then no error. */
	public boolean allowsExisting() {
		return ifNotExists;
	}
}
