package LorvaNia;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * A store that gives a key and certificates as the JDK's types, for TLS.
 */
public interface KeyStoreSource
{
	PrivateKey getPrivateKey(String alias, String password);

	Certificate[] getCertificates(String alias);

	boolean hasPrivateKey(String alias);

	X509Certificate getX509Certificate();
}
