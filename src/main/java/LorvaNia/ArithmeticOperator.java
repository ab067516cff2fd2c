package LorvaNia;

/**
 * The operator of an ArithmeticExpression. The parser gives no CONCAT.
 */
public enum ArithmeticOperator {
	PLUS, MINUS, MULTIPLY, DIVIDE, MODULUS, CONCAT
}
