package LorvaNia;

/**
 * Two values compared with =, !=, <, <=, > or >= (<> is read as !=).
 */
public class ComparisonExpression extends ConditionExpression {
	private final String operator;
	private final ComplexInstance left;
	private final ComplexInstance right;

	public ComparisonExpression( String operator, ComplexInstance left, ComplexInstance right ) {
		this.operator = "<>".equals( operator ) ? "!=" : operator;
		this.left = left;
		this.right = right;
	}

	public String getOperator() {
		return operator;
	}

	public ComplexInstance getLeft() {
		return left;
	}

	public ComplexInstance getRight() {
		return right;
	}

	/** The name of the column compared: the left side's, else the right side's, else null. */
	public String getColumnName() {
		if( left instanceof ColumnReference )
			return ((ColumnReference)left).getName();
		else if( right instanceof ColumnReference )
			return ((ColumnReference)right).getName();
		else
			return null;
	}

	@Override
	public boolean isEvaluable() {
		return left.isEvaluable() && right.isEvaluable();
	}

	/** NULL when either side is NULL, as in SQL; see SqlValue.compareTo for the ordering. */
	@Override
	public SqlValue evaluate() {
		SqlValue a = left.evaluate();
		SqlValue b = right.evaluate();
		if( ValueType.NULL == a.getType() || ValueType.NULL == b.getType() )
			return SqlValue.nullValue();

		int c = a.compareTo( b );
		boolean r;
		if( "=".equals( operator ) )
			r = c == 0;
		else if( "!=".equals( operator ) )
			r = c != 0;
		else if( "<".equals( operator ) )
			r = c < 0;
		else if( "<=".equals( operator ) )
			r = c <= 0;
		else if( ">".equals( operator ) )
			r = c > 0;
		else
			r = c >= 0;
		return valueOf( r );
	}

	/** Values are compared, not conditions. */
	@Override
	protected void validateChild( ComplexInstance childClause ) throws ApiException {
		if( childClause instanceof ConditionExpression )
			throw new ApiException( "ParseException", "The operator {0} compares values, not conditions.", operator );
	}
}
