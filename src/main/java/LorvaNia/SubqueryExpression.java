package LorvaNia;

/**
 * A SELECT in parentheses used as a value. It is parsed so that the engine can refuse it; it
 * cannot be evaluated.
 */
public class SubqueryExpression extends ComplexInstance {

	@Override
	public boolean isEvaluable() {
		return false;
	}

	@Override
	public SqlValue evaluate() {
		throw new UnsupportedOperationException( "Subqueries are not supported." );
	}
}
