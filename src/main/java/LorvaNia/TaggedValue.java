package LorvaNia;

/**
 * A value read from one DER element of any tag; subclasses turn data into their value in readValue.
 */
class TaggedValue {
	int tag;
	protected byte[] data = new byte[0];
	protected int sourceTag;

	public void setConstructed(boolean constructed) {
		tag = constructed ? (tag | 0x20) : (tag & ~0x20);
	}

	public void writeTo(ValueWriter writer) throws MimeException {
		writer.write(data, tag);
	}

	/** Reads one whole element with DerDecoder, keeping its content and tag, then readValue. */
	public void read(byte[] encoded) throws DecodeException {
		DerDecoder decoder = new DerDecoder();
		decoder.setCheckTag(false);
		decoder.decodeFully(encoded);
		data = decoder.content;
		sourceTag = decoder.readTag;
		readValue();
	}

	protected void readValue() {
	}
}
