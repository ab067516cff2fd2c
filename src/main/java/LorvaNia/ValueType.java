package LorvaNia;

/**
 * The type of an SqlValue.
 */
public enum ValueType {
	NULL, STRING, NUMBER, DATE, BOOLEAN
}
