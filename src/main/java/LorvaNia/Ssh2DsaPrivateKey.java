package LorvaNia;

import java.math.BigInteger;

/**
 * The decrypted payload of an ssh.com DSA private key: a zero int, then p, g, q, y, x.
 */
class Ssh2DsaPrivateKey extends KeyMaterial
{
	Ssh2DsaPrivateKey(byte[] keyData, String provider)
	{
		super(2, provider);
		SshBuffer buffer = new SshBuffer(keyData);
		load(() -> {
			buffer.readInt();
			BigInteger p = buffer.readBitsInteger();
			BigInteger g = buffer.readBitsInteger();
			BigInteger q = buffer.readBitsInteger();
			setDsa(p, q, g, buffer.readBitsInteger(), buffer.readBitsInteger());
		});
	}
}
