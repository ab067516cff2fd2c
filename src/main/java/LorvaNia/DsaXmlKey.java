package LorvaNia;

/**
 * A DSA key from XML: P, Q, G and Y, and X for the private key.
 */
class DsaXmlKey extends KeyMaterial
{
	DsaXmlKey(DsaKeyParameters parameters, String provider)
	{
		super(2, provider);
		load(() -> setDsa(CryptoUtil.toInteger(parameters.p), CryptoUtil.toInteger(parameters.q), CryptoUtil.toInteger(parameters.g), CryptoUtil.toInteger(parameters.y), CryptoUtil.toInteger(parameters.x)));
	}
}
