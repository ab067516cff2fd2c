package LorvaNia;

/**
 * A scalar function that SQL can call by name, added with BoxConnection.registerFunction.
 */
public interface UserFunction {

	/** The name SQL calls the function by; case is ignored. */
	String getName();

	/**
	 * The result for the values of the arguments: null for NULL, strings, numbers (BigDecimal or
	 * other Numbers), DateValues and Booleans. The result is typed by its class as SqlValue.of
	 * does.
	 */
	Object evaluate( Object[] args ) throws Exception;
}
