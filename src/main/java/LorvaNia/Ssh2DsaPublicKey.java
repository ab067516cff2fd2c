package LorvaNia;

/**
 * An "ssh-dss" public key blob after its name: p, q, g, y.
 */
class Ssh2DsaPublicKey extends KeyMaterial
{
	Ssh2DsaPublicKey(SshBuffer buffer, String provider)
	{
		super(2, provider);
		load(() -> setDsa(buffer.readMpint(), buffer.readMpint(), buffer.readMpint(), buffer.readMpint(), null));
	}
}
