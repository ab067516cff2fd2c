package LorvaNia;

/**
 * A literal, or a ? whose value is bound through ParsedSql.setParameter.
 */
public class ValueExpression extends ComplexInstance {
	private SqlValue value;

	/** @param value the literal; null for a ? */
	public ValueExpression( SqlValue value ) {
		this.value = value;
	}

	/** The value; null for a ? not yet bound. */
	public SqlValue getValue() {
		return value;
	}

	void setValue( SqlValue value ) {
		this.value = value;
	}

	@Override
	public boolean isEvaluable() {
		return value != null;
	}

	@Override
	public SqlValue evaluate() {
		if( value == null )
			throw new IllegalStateException( "No value was given for a parameter (?)." );
		return value;
	}
}
