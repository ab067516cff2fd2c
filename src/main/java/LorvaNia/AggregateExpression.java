package LorvaNia;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * COUNT, SUM, MIN, MAX or AVG over the rows of a SELECT. accumulate() adds the current row;
 * evaluate() gives the result over the rows added since the statement's context was set. NULL
 * values are skipped; COUNT(*) counts rows.
 */
public class AggregateExpression extends ComplexInstance {
	private final String function;
	private final ComplexInstance argument;
	private long count;
	private BigDecimal sum;
	private SqlValue extreme;

	/** @param argument null for COUNT(*) */
	public AggregateExpression( String function, ComplexInstance argument ) {
		this.function = function;
		this.argument = argument;
	}

	void reset() {
		count = 0;
		sum = null;
		extreme = null;
	}

	void accumulate() {
		if( argument == null ) {
			count++;
			return;
		}
		SqlValue v = argument.evaluate();
		if( ValueType.NULL == v.getType() )
			return;
		count++;
		if( "SUM".equals( function ) || "AVG".equals( function ) ) {
			BigDecimal n = v.toNumber();
			if( n == null )
				throw new IllegalStateException( function + " needs numbers; [" + v.asString( "" ) + "] is not one." );
			sum = sum == null ? n : sum.add( n );
		} else if( !"COUNT".equals( function ) && (extreme == null
				|| ("MIN".equals( function ) ? v.compareTo( extreme ) < 0 : v.compareTo( extreme ) > 0)) ) {
			extreme = v;
		}
	}

	@Override
	public boolean isEvaluable() {
		return true;
	}

	@Override
	public SqlValue evaluate() {
		if( "COUNT".equals( function ) )
			return new SqlValue( ValueType.NUMBER, count );
		else if( count == 0 )
			return SqlValue.nullValue();
		else if( "SUM".equals( function ) )
			return new SqlValue( ValueType.NUMBER, sum );
		else if( "AVG".equals( function ) )
			return new SqlValue( ValueType.NUMBER, sum.divide( BigDecimal.valueOf( count ), MathContext.DECIMAL64 ) );
		else
			return extreme;
	}
}
