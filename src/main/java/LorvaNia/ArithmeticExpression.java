package LorvaNia;

/**
 * A combination of values in arithmetic.
 */
public final class ArithmeticExpression extends ComplexInstance {
	
	/** The operator that draws the two operands into an expression. */
	private final ArithmeticOperator operator;

	/** The left operand. */
	private final ComplexInstance left;

	/** The right operand. */
	private final ComplexInstance right;

	/** Creates the expression from an operator and its two operands. */
	public ArithmeticExpression( ArithmeticOperator operator, ComplexInstance left, ComplexInstance right ) {
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	/**
	 * The operator that draws the two operands into an expression.
	 */
	public ArithmeticOperator getOperator() {
		return operator;
	}

	/** The left operand */
	public ComplexInstance getLeft() {
		return left;
	}

	/** The right operand */
	public ComplexInstance getRight() {
		return right;
	}

	/**
	 * The valid string representation of the arithmetic operator.
	 */
	public String getSymbol() {
		if( ArithmeticOperator.PLUS == operator )
			return "+";
		else if( ArithmeticOperator.MINUS == operator )
			return "-";
		else if( ArithmeticOperator.MULTIPLY == operator )
			return "*";
		else if( ArithmeticOperator.DIVIDE == operator )
			return "/";
		else if( ArithmeticOperator.MODULUS == operator )
			return "%";
		else if( ArithmeticOperator.CONCAT == operator )
			return "||";
		else
			return null;
	}

	/** Are the two expressions sufficient to be evaluated. */
	@Override
	public boolean isEvaluable() {
		if( left == null || right == null )
			return false;
		else
			return left.isEvaluable() && right.isEvaluable();
	}

	/** 
	 * Calculate the complex instance if it can be evaluated. 
	 */
	@Override
	public SqlValue evaluate() 
	{
		// A missing operand or a null result makes the whole expression null, as in SQL.
		if( !isEvaluable() )
			return SqlValue.nullValue();

		SqlValue e1 = left.evaluate();
		if( e1 == null || ValueType.NULL == e1.getType() )
			return SqlValue.nullValue();

		SqlValue e2 = right.evaluate();
		if( e2 == null || ValueType.NULL == e2.getType() )
			return SqlValue.nullValue();

		String s1 = left.evaluate().asString( null );
		String s2 = right.evaluate().asString( null );

		double r, n1, n2;
		
		// Values that cannot be parsed count as zero.
		n1 = 0d;
		try {
			n1 = StringUtils.toDouble( s1, 0d );
		} catch( Exception x ) {
		}
		n2 = 0d;
		try {
			n2 = StringUtils.toDouble( s2, 0d );
		} catch( Exception x ) {
		}
		
		// These are double operations, so dividing by zero gives Infinity or NaN instead of
		// throwing; 7 % 0 gives NaN.
		if( ArithmeticOperator.PLUS == operator )
			r = n1 + n2;
		else if( ArithmeticOperator.MINUS == operator )
			r = n1 - n2;
		else if( ArithmeticOperator.MODULUS == operator )
			r = n1 % n2;
		else if( ArithmeticOperator.MULTIPLY == operator )
			r = n1 * n2;
		else if( ArithmeticOperator.DIVIDE == operator )
			r = n1 / n2;
		else
			// TODO: Support concatenation.
			// CONCAT: str1 concat str2
			r = 0;

		// The result is the text of a double, so 2 + 3 yields "5.0".
		return new SqlValue( ValueType.NUMBER, r + "" );
	}
	

	/** A copy with the same operator and operands. */
	@Override
	public Object clone() {
		return new ArithmeticExpression( operator, left, right );
	}


	/** 
	 * Verifier to throw exception on invalid composition. 
	 * @param childClause A new child clause.
	 */
	@Override
	protected void validateChild( ComplexInstance childClause ) {
		// Any child clause is accepted.
		return;
	}
}
