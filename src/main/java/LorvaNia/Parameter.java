package LorvaNia;

/**
 * A named value of a statement: a column of INSERT or of UPDATE's SET, or an argument of EXEC
 * (its name is null when the argument is given by position).
 */
public class Parameter {
	private final String name;
	private final ValueExpression valueNode;

	public Parameter( String name, ValueExpression valueNode ) {
		this.name = name;
		this.valueNode = valueNode;
	}

	public String getName() {
		return name;
	}

	/** The literal or the ? that gives the value. */
	public ValueExpression getValueNode() {
		return valueNode;
	}

	/** The value; null while the value is a ? that has not been bound. */
	public SqlValue getValue() {
		return valueNode.getValue();
	}
}
