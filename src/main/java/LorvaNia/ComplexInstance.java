package LorvaNia;

/**
 * A node of an expression tree, evaluated against the row of its statement's context.
 */
public abstract class ComplexInstance {

	/** The statement the node belongs to; set by the parser. */
	EntityInstance owner;

	/** The context of the node's statement, or null when none is set. */
	public RowContext getContext() {
		return owner == null ? null : owner.getContext();
	}

	/** Can the node be evaluated now (its parameters bound, its row given). */
	public abstract boolean isEvaluable();

	/** The value; errors are thrown unchecked. */
	public abstract SqlValue evaluate();

	/**
	 * Verifier to throw exception on invalid composition; the parser calls it for each child of a
	 * new node. By default any child is accepted.
	 */
	protected void validateChild( ComplexInstance childClause ) throws ApiException {
	}
}
