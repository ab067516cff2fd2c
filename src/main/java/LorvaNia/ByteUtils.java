package LorvaNia;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte array helpers.
 */
public class ByteUtils {

	/** The ASCII bytes of the text. */
	public static byte[] getBytes(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	public static byte[] copyRange(byte[] data, int offset, int length) {
		return Arrays.copyOfRange(data, offset, offset + length);
	}
}
