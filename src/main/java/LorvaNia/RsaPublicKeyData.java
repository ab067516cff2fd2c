package LorvaNia;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;

/**
 * An RSA public key as a SubjectPublicKeyInfo or in PKCS#1 form.
 */
class RsaPublicKeyData extends KeyMaterial
{
	RsaPublicKeyData(byte[] data, String provider)
	{
		super(1, provider);
		load(() -> {
			if (isKeyInfo(data, 0))
				setPublicKey(data);
			else
				setRsa(RSAPublicKey.getInstance(data).getModulus(), RSAPublicKey.getInstance(data).getPublicExponent(), null);
		});
	}
}
