package LorvaNia;

/**
 * The writer DerDecoder encodes its element with.
 */
class DerWriter extends ValueWriter {
	public void writeElement(byte[] content, int tag) {
		write(content, tag);
	}

	public DerNode toNode() {
		return new DerNode(toByteArray());
	}
}
