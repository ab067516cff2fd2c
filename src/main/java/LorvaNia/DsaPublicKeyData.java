package LorvaNia;

/**
 * A DSA public key as a SubjectPublicKeyInfo.
 */
class DsaPublicKeyData extends KeyMaterial
{
	DsaPublicKeyData(byte[] data, String provider)
	{
		super(2, provider);
		load(() -> setPublicKey(data));
	}
}
