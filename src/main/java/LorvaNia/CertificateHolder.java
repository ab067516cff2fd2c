package LorvaNia;

/**
 * Holds one certificate read into its parts.
 */
class CertificateHolder
{
	X509Structure cert = null;

	/** Reads DER data; data that is no certificate gives a MimeException. */
	void load(byte[] data)
	{
		this.cert = new X509Structure(data);
	}

	byte[] getEncoded()
	{
		return this.cert.encoded;
	}
}
