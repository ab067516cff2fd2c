package LorvaNia;

/**
 * The bits of a key usage extension; bit 0 (digitalSignature) is the highest bit of the first byte.
 */
class KeyUsage
{
	private int bits = 0;

	/** Reads the extension's value, a BIT STRING, with DerDecoder. */
	void decode(byte[] value)
	{
		DerDecoder decoder = new DerDecoder();
		decoder.setTag(3);
		decoder.decodeFully(value);
		byte[] content = decoder.content;
		for (int i = 1; (i < content.length) && (i < 3); i++)
			this.bits |= (content[i] & 0xFF) << (16 - 8 * i);
	}

	boolean has(int bit)
	{
		return (this.bits & (0x8000 >>> bit)) != 0;
	}
}
