package LorvaNia;

/**
 * The kind of statement a ParsedSql holds.
 */
public enum SqlStatementType {
	SELECT, INSERT, UPDATE, DELETE, EXEC, CREATE_TABLE, DROP_TABLE
}
