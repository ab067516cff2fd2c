package LorvaNia;

/**
 * An EC public key as a SubjectPublicKeyInfo.
 */
class EcPublicKeyData extends KeyMaterial
{
	EcPublicKeyData(byte[] data, String provider)
	{
		super(3, provider);
		load(() -> setPublicKey(data));
	}
}
