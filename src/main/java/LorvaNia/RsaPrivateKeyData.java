/*
 * Loads an RSA private key: data that isKeyInfo accepts goes in unchanged, and anything else is
 * parsed as a PKCS#1 RSAPrivateKey and wrapped in a PrivateKeyInfo with rsaEncryption and NULL
 * parameters.
 */
package LorvaNia;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * An RSA private key in PKCS#8 or PKCS#1 form.
 */
class RsaPrivateKeyData extends KeyMaterial
{
	RsaPrivateKeyData(byte[] data, String provider)
	{
		super(1, provider);
		load(() -> setPrivateKey(isKeyInfo(data, 1) ? data : new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), RSAPrivateKey.getInstance(data)).getEncoded()));
	}
}
