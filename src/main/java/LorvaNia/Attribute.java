/*
 * Writes an attribute as DER through Bouncy Castle's PKCS attribute, gathering its values into a
 * DER set.
 */
package LorvaNia;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;

/**
 * An attribute: SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }.
 */
class Attribute extends EncodableElement {
	ASN1ObjectIdentifier type;
	ASN1EncodableVector values = new ASN1EncodableVector();

	@Override
	public void encode(EncodingBuffer buffer) throws MimeException {
		try {
			// DERSet sorts the values' encodings, as DER requires of a SET OF.
			buffer.write(new org.bouncycastle.asn1.pkcs.Attribute(type, new DERSet(values)).getEncoded(ASN1Encoding.DER));
		} catch (Exception e) {
			throw new MimeException(e);
		}
	}
}
