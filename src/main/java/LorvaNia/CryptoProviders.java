package LorvaNia;

import java.security.Provider;
import java.security.Security;

/**
 * The JCA provider that the crypto code uses, and whether FIPS mode was asked for.
 */
public class CryptoProviders {
	private static Provider provider = Security.getProviders()[0];
	public static boolean fipsMode = false;

	public static void setFipsMode(boolean value) {
		fipsMode = value;
	}

	public static Provider getProvider() {
		return provider;
	}

	/** Takes a Provider, or the name of an installed one. */
	public static void setProvider(Object value) {
		Provider p = value instanceof Provider ? (Provider)value : Security.getProvider(String.valueOf(value));
		if (p == null)
			throw new DecodeException(202, "Unknown crypto provider \"" + value + "\".");
		provider = p;
	}
}
