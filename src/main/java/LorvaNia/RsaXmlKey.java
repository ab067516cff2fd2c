package LorvaNia;

/**
 * An RSA key from XML: Modulus and Exponent, and D for the private key.
 */
class RsaXmlKey extends KeyMaterial
{
	RsaXmlKey(RsaKeyParameters parameters, String provider)
	{
		super(1, provider);
		load(() -> setRsa(CryptoUtil.toInteger(parameters.modulus), CryptoUtil.toInteger(parameters.publicExponent), CryptoUtil.toInteger(parameters.privateExponent)));
	}
}
