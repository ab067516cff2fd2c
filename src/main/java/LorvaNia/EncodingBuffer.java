package LorvaNia;

/**
 * Collects encoded elements, and can wrap what it holds into one element.
 */
class EncodingBuffer extends ValueWriter {
	/** Appends an element that is already encoded. */
	@Override
	public void write(byte[] encoded) {
		writeBytes(encoded);
	}

	/** Makes everything written so far the content of one element with the given tag. */
	public void wrapWithTag(int tag) {
		byte[] content = toByteArray();
		reset();
		write(content, tag);
	}
}
