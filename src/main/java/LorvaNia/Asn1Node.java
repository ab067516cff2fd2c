package LorvaNia;

import java.math.BigInteger;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Walks DER data with DerDecoder. A node made from bytes holds the elements in them as its
 * children; decode() makes it the single element instead. oid(), bytes() and intValue() read the
 * node itself when it has that type, else its first child of that type.
 */
class Asn1Node
{
	private DerDecoder element = new DerDecoder();

	Asn1Node(byte[] data)
	{
		this.element.content = data;
		this.element.tag = 0x30;
	}

	private Asn1Node(DerDecoder element)
	{
		this.element = element;
	}

	void decode()
	{
		DerDecoder decoder = new DerDecoder();
		read(decoder, this.element.content, 0);
		this.element = decoder;
	}

	Asn1Node child(int index)
	{
		return (Asn1Node)children().get(index);
	}

	byte[] childBytes(int index)
	{
		return child(index).bytes();
	}

	String oid()
	{
		return ASN1ObjectIdentifier.getInstance(find(6).element.getBytes()).getId();
	}

	byte[] bytes()
	{
		return find(4).element.content;
	}

	int intValue()
	{
		return new BigInteger(find(2).element.content).intValue();
	}

	private Asn1Node find(int tag)
	{
		if (this.element.tag == tag)
			return this;
		Vector children = children();
		for (int i = 0; i < children.size(); i++)
			if (((Asn1Node)children.get(i)).element.tag == tag)
				return (Asn1Node)children.get(i);
		throw new DecodeException(222, "ASN type mismatch. Expected: " + tag);
	}

	private Vector children()
	{
		Vector children = new Vector();
		byte[] content = this.element.content;
		int offset = 0;
		while (offset < content.length)
		{
			DerDecoder child = new DerDecoder();
			offset = read(child, content, offset);
			children.add(new Asn1Node(child));
		}
		return children;
	}

	/** Reads the element at offset, whatever its tag, and returns the offset after it. */
	private static int read(DerDecoder decoder, byte[] data, int offset)
	{
		decoder.setCheckTag(false);
		offset = decoder.decodeFrom(data, offset);
		if (!decoder.finished)
			throw new DecodeException(447, "No more data.");
		decoder.useReadTag();
		return offset;
	}
}
