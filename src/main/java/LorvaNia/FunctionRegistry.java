package LorvaNia;

import java.util.Hashtable;
import java.util.Locale;

/**
 * The functions SQL can call, by upper-cased name: FORMAT, and those registered. They are shared
 * by every connection.
 */
public class FunctionRegistry {
	private static final Hashtable<String, UserFunction> functions = new Hashtable<String, UserFunction>();

	static {
		functions.put( "FORMAT", new FormatFunction() );
	}

	/** Adds the function, or replaces the one with the same name. */
	public static void register( UserFunction function ) throws ApiException {
		if( function == null || StringUtils.isEmpty( function.getName() ) )
			throw new ApiException( "", "A function to register needs a name." );
		functions.put( function.getName().toUpperCase( Locale.ROOT ), function );
	}

	/** The function of that name, or null. */
	public static UserFunction get( String name ) {
		return functions.get( name.toUpperCase( Locale.ROOT ) );
	}
}
