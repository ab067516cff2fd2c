package LorvaNia;

/**
 * Receives each certificate of a store: the PEM text, subject, issuer, serial number and whether
 * a private key goes with it.
 */
public interface CertificateSink
{
	void add(byte[] pem, String subject, String issuer, String serialNumber, boolean hasPrivateKey) throws Exception;
}
