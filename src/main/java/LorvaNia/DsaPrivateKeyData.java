package LorvaNia;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * A DSA private key in PKCS#8 form or OpenSSL's SEQUENCE { version, p, q, g, y, x }.
 */
class DsaPrivateKeyData extends KeyMaterial
{
	DsaPrivateKeyData(byte[] data, String provider)
	{
		super(2, provider);
		load(() -> {
			if (isKeyInfo(data, 1))
				setPrivateKey(data);
			else
			{
				ASN1Sequence values = ASN1Sequence.getInstance(data);
				setDsa(ASN1Integer.getInstance(values.getObjectAt(1)).getValue(), ASN1Integer.getInstance(values.getObjectAt(2)).getValue(), ASN1Integer.getInstance(values.getObjectAt(3)).getValue(), ASN1Integer.getInstance(values.getObjectAt(4)).getValue(), ASN1Integer.getInstance(values.getObjectAt(5)).getValue());
			}
		});
	}
}
