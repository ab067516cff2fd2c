package LorvaNia;

import java.math.BigInteger;

/**
 * The decrypted payload of an ssh.com RSA private key: e, d, n, u, p, q.
 */
class Ssh2RsaPrivateKey extends KeyMaterial
{
	Ssh2RsaPrivateKey(byte[] keyData, String provider)
	{
		super(1, provider);
		SshBuffer buffer = new SshBuffer(keyData);
		load(() -> {
			BigInteger exponent = buffer.readBitsInteger();
			BigInteger privateExponent = buffer.readBitsInteger();
			setRsa(buffer.readBitsInteger(), exponent, privateExponent);
		});
	}
}
