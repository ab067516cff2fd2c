package LorvaNia;

/**
 * An ASN.1 element that encodes itself into an EncodingBuffer.
 */
abstract class EncodableElement {
	protected int tag;

	public abstract void encode(EncodingBuffer buffer) throws MimeException;
}
