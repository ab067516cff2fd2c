package LorvaNia;

/**
 * A certificate in a CertificateStore, with its alias; generated marks a self-signed certificate
 * made for a key loaded without one.
 */
class CertificateEntry
{
	CertificateHolder certificate = null;
	String alias = "";
	String label = "";
	boolean generated = false;
}
