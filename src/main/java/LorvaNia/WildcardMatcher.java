package LorvaNia;

/**
 * Matches text against a pattern where '*' stands for any run of characters and '?' for one.
 */
class WildcardMatcher {

	public static boolean matches( String text, String pattern ) {
		return matches( text, 0, pattern, 0 );
	}

	private static boolean matches( String text, int t, String pattern, int p ) {
		if( p == pattern.length() )
			return t == text.length();
		char c = pattern.charAt( p );
		if( c == '*' ) {
			for( int i = t; i <= text.length(); i++ ) {
				if( matches( text, i, pattern, p + 1 ) )
					return true;
			}
			return false;
		}
		return t < text.length() && (c == '?' || c == text.charAt( t ))
				&& matches( text, t + 1, pattern, p + 1 );
	}
}
