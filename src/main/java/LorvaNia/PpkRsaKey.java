package LorvaNia;

import java.security.interfaces.RSAPublicKey;

/**
 * A PuTTY RSA key: the public blob as for ssh-rsa, the private blob starting with d.
 */
class PpkRsaKey extends Ssh2RsaPublicKey
{
	PpkRsaKey(SshBuffer publicBuffer, SshBuffer privateBuffer, String provider)
	{
		super(publicBuffer, provider);
		RSAPublicKey key = (RSAPublicKey)getPublicKey();
		load(() -> setRsa(key.getModulus(), key.getPublicExponent(), privateBuffer.readMpint()));
	}
}
