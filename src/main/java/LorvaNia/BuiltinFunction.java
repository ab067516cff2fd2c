package LorvaNia;

/**
 * A function that comes with the driver, with the number of arguments it takes.
 */
public abstract class BuiltinFunction implements UserFunction {
	private final String name;
	private final int minArgs;
	private final int maxArgs;

	/**
	 * @param returnType the java.sql.Types type of the result, as documentation; results are
	 * typed by their value
	 */
	protected BuiltinFunction( String name, int returnType, int minArgs, int maxArgs ) {
		this.name = name;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
	}

	@Override
	public String getName() {
		return name;
	}

	protected void checkArguments( Object[] args ) throws ApiException {
		int n = args == null ? 0 : args.length;
		if( n < minArgs || n > maxArgs )
			throw new ApiException( "ExecuteException", "The function {0} takes {1} arguments, not {2}.",
					name, minArgs == maxArgs ? "" + minArgs : minArgs + " to " + maxArgs, n );
	}
}
