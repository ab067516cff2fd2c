package LorvaNia;

/**
 * Two conditions joined by AND or OR.
 */
public class BinaryExpression extends ConditionExpression {
	private final LogicalOperator operator;
	private final ComplexInstance left;
	private final ComplexInstance right;

	public BinaryExpression( LogicalOperator operator, ComplexInstance left, ComplexInstance right ) {
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	public LogicalOperator getOperator() {
		return operator;
	}

	public ComplexInstance getLeft() {
		return left;
	}

	public ComplexInstance getRight() {
		return right;
	}

	@Override
	public boolean isEvaluable() {
		return left.isEvaluable() && right.isEvaluable();
	}

	/** As in SQL: FALSE AND NULL is FALSE, TRUE OR NULL is TRUE, otherwise NULL gives NULL. */
	@Override
	public SqlValue evaluate() {
		Boolean a = truth( left.evaluate() );
		Boolean b = truth( right.evaluate() );
		Boolean decisive = LogicalOperator.And == operator ? Boolean.FALSE : Boolean.TRUE;
		if( decisive.equals( a ) || decisive.equals( b ) )
			return valueOf( decisive );
		else if( a == null || b == null )
			return SqlValue.nullValue();
		else
			return valueOf( !decisive );
	}

	/** Only conditions can be joined. */
	@Override
	protected void validateChild( ComplexInstance childClause ) throws ApiException {
		if( !(childClause instanceof ConditionExpression) )
			throw new ApiException( "ParseException", "{0} joins conditions, such as a = b, not values.", operator.toString().toUpperCase() );
	}
}
