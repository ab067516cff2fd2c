package LorvaNia;

/**
 * An "ecdsa-sha2-*" public key blob after its name: the curve name, then the point.
 */
class Ssh2EcdsaPublicKey extends KeyMaterial
{
	Ssh2EcdsaPublicKey(SshBuffer buffer, String provider)
	{
		super(3, provider);
		load(() -> setEc(buffer.readString(), buffer.readBytes(), null));
	}
}
