package LorvaNia;

/**
 * The decrypted payload of an ssh.com EC private key: the curve name, then the private value.
 */
class Ssh2EcPrivateKey extends KeyMaterial
{
	Ssh2EcPrivateKey(byte[] keyData, String provider)
	{
		super(3, provider);
		SshBuffer buffer = new SshBuffer(keyData);
		load(() -> setEc(buffer.readString(), null, buffer.readBitsInteger()));
	}
}
