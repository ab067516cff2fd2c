package LorvaNia;

/**
 * An EC private key in PKCS#8 form; EcPrivateKeyData reads that form too.
 */
class Pkcs8EcPrivateKeyData extends EcPrivateKeyData
{
	Pkcs8EcPrivateKeyData(byte[] data, String provider)
	{
		super(data, provider);
	}
}
