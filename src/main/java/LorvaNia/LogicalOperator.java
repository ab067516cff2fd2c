package LorvaNia;

/**
 * The operator joining the two conditions of a BinaryExpression.
 */
public enum LogicalOperator {
	And, Or
}
