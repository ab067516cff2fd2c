package LorvaNia;

/**
 * One encoded element: tag, length and content.
 */
class DerNode {
	final byte[] bytes;

	DerNode(byte[] bytes) {
		this.bytes = bytes;
	}
}
