/*
 * Collects bytes in a growing in-memory buffer, with extra names for ByteArrayOutputStream's
 * writes; startsWith compares the leading bytes of two arrays.
 */
package LorvaNia;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte array.
 */
public class ByteBuilder extends ByteArrayOutputStream {

	public ByteBuilder() {
	}

	public ByteBuilder(byte[] data) {
		append(data);
	}

	@Override
	public void write(byte[] data) {
		write(data, 0, data.length);
	}

	public void writeRange(byte[] data, int offset, int length) {
		write(data, offset, length);
	}

	public void append(byte[] data) {
		write(data, 0, data.length);
	}

	public void append(byte b) {
		write(b);
	}

	public byte[] toBytes() {
		return toByteArray();
	}

	/**
	 * False when data is shorter than prefix; an empty prefix matches any array.
	 */
	public static boolean startsWith(byte[] data, byte[] prefix) {
		if (data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
			if (data[i] != prefix[i])
				return false;
		return true;
	}
}
