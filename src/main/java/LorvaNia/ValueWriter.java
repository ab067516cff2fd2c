package LorvaNia;

import java.io.ByteArrayOutputStream;

/**
 * Collects DER elements; each write adds the tag, the length (short or long form) and the content.
 */
class ValueWriter extends ByteArrayOutputStream {
	public void write(byte[] content, int tag) {
		write(tag);
		int length = content.length;
		if (length < 128) {
			write(length);
		} else {
			int count = (39 - Integer.numberOfLeadingZeros(length)) / 8;
			write(0x80 | count);
			for (int i = count - 1; i >= 0; i--)
				write(length >>> (8 * i));
		}
		writeBytes(content);
	}
}
