/*
 * Encodes a SetOfAttributeValues into an EncodingBuffer and compares the result with the Bouncy
 * Castle encoding of the same attribute. A nested set used as an element makes encode throw
 * MimeException.
 */
package LorvaNia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERUTF8String;
import org.junit.Test;

public class SetOfAttributeValuesTest {
	@Test
	public void attributesAreEncodedAsASet() throws Exception {
		Attribute attribute = new Attribute();
		attribute.type = new ASN1ObjectIdentifier("1.2.840.113549.1.9.2");
		attribute.values.add(new DERUTF8String("name"));
		SetOfAttributeValues set = new SetOfAttributeValues();
		set.elements.add(attribute);
		EncodingBuffer buffer = new EncodingBuffer();
		set.encode(buffer);
		ASN1Set decoded = ASN1Set.getInstance(buffer.toByteArray());
		// The output decodes as a SET, and its first element matches byte for byte the DER of a
		// Bouncy Castle PKCS attribute with the same type and a one-value set.
		assertArrayEquals(new org.bouncycastle.asn1.pkcs.Attribute(attribute.type, new org.bouncycastle.asn1.DERSet(new DERUTF8String("name"))).getEncoded(), decoded.getObjectAt(0).toASN1Primitive().getEncoded());
	}

	@Test
	public void otherElementsAreRejected() {
		SetOfAttributeValues set = new SetOfAttributeValues();
		set.elements.add(new SetOfAttributeValues());
		try {
			set.encode(new EncodingBuffer());
			fail();
		} catch (MimeException e) {
		}
	}
}
