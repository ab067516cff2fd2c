package LorvaNia;

import java.math.BigInteger;

/**
 * An "ssh-rsa" public key blob after its name: e, then n.
 */
class Ssh2RsaPublicKey extends KeyMaterial
{
	Ssh2RsaPublicKey(SshBuffer buffer, String provider)
	{
		super(1, provider);
		load(() -> {
			BigInteger exponent = buffer.readMpint();
			setRsa(buffer.readMpint(), exponent, null);
		});
	}
}
