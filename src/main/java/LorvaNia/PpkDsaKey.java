package LorvaNia;

import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

/**
 * A PuTTY DSA key: the public blob as for ssh-dss, the private blob holding x.
 */
class PpkDsaKey extends Ssh2DsaPublicKey
{
	PpkDsaKey(SshBuffer publicBuffer, SshBuffer privateBuffer, String provider)
	{
		super(publicBuffer, provider);
		DSAPublicKey key = (DSAPublicKey)getPublicKey();
		DSAParams params = key.getParams();
		load(() -> setDsa(params.getP(), params.getQ(), params.getG(), key.getY(), privateBuffer.readMpint()));
	}
}
