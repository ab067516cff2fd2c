package LorvaNia;

/**
 * A certificate as encoded bytes (PEM or DER).
 */
public class EncodedCertificate
{
	private final byte[] bytes;

	public EncodedCertificate(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public byte[] getBytes()
	{
		return this.bytes;
	}
}
