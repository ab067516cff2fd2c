package LorvaNia;

import java.util.List;

/**
 * A call of a function from FunctionRegistry.
 */
public class FunctionCall extends ComplexInstance {
	private final UserFunction function;
	private final List<ComplexInstance> arguments;

	public FunctionCall( UserFunction function, List<ComplexInstance> arguments ) {
		this.function = function;
		this.arguments = arguments;
	}

	@Override
	public boolean isEvaluable() {
		for( ComplexInstance a : arguments )
			if( !a.isEvaluable() )
				return false;
		return true;
	}

	/** The function's errors are thrown as IllegalStateException with their message. */
	@Override
	public SqlValue evaluate() {
		Object[] values = new Object[arguments.size()];
		for( int i = 0; i < values.length; i++ )
			values[i] = arguments.get( i ).evaluate().getObject();
		try {
			return SqlValue.of( function.evaluate( values ) );
		} catch( Exception x ) {
			throw new IllegalStateException( ExceptionMessages.getMessage( x ), x );
		}
	}
}
