package LorvaNia;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * An EC private key in SEC 1 ("EC PRIVATE KEY") or PKCS#8 form.
 */
class EcPrivateKeyData extends KeyMaterial
{
	EcPrivateKeyData(byte[] data, String provider)
	{
		super(3, provider);
		load(() -> {
			if (isKeyInfo(data, 1))
				setPrivateKey(data);
			else
			{
				ECPrivateKey key = ECPrivateKey.getInstance(data);
				setPrivateKey(new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, key.getParametersObject()), key).getEncoded());
			}
		});
	}
}
