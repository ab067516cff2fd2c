package LorvaNia;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

/**
 * Text and byte helpers of the MIME and certificate code. Text is turned into bytes and back as
 * UTF-8; a null string or array counts as empty.
 */
public class StringUtil {

	public static byte[] toBytes(String s) {
		return s == null ? SecurityConfig.emptyBytes : s.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] encode(String s) {
		return toBytes(s);
	}

	public static byte[] stringToBytes(String s) {
		return toBytes(s);
	}

	public static String fromBytes(byte[] data) {
		return data == null ? "" : new String(data, StandardCharsets.UTF_8);
	}

	public static String toText(byte[] data) {
		return fromBytes(data);
	}

	public static String asText(byte[] data) {
		return fromBytes(data);
	}

	public static String bytesToString(byte[] data) {
		return fromBytes(data);
	}

	/** Reads stored text, dropping a leading UTF-8 byte order mark. */
	public static String readText(byte[] data) {
		String text = fromBytes(data);
		return text.startsWith("\uFEFF") ? text.substring(1) : text;
	}

	/** The bytes of base64 text, without its line breaks and spaces. */
	public static byte[] parseBytes(String s) {
		return toBytes(s == null ? null : s.replaceAll("\\s", ""));
	}

	public static boolean isEmpty(String s) {
		return StringUtils.isEmpty(s);
	}

	public static boolean isNullOrEmpty(String s) {
		return StringUtils.isEmpty(s);
	}

	/** Equal without regard to case. */
	public static boolean sameText(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	/** Splits at each separator; with removeEmpty the empty parts are left out. */
	public static String[] split(String s, String separator, boolean removeEmpty) {
		return StringUtils.split(s, removeEmpty, separator);
	}

	public static String fromInt(int value) {
		return Integer.toString(value);
	}

	/** The text without its first count characters. */
	public static String skip(int count, String s) {
		return s.length() <= count ? "" : s.substring(count);
	}

	/** The letters and digits of the text, in order. */
	public static String clean(String s) {
		return s.replaceAll("[^\\p{L}\\p{N}]", "");
	}

	/** The path with each slash and backslash turned into the platform's separator. */
	public static String normalizePath(String path) {
		return path == null ? "" : path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	public static String uniqueId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static byte[] decodeBase64(String s) {
		return Base64.getMimeDecoder().decode(s == null ? "" : s);
	}

	/** Decodes hex text of at least length bytes (a DES IV has 8, an AES IV 16); fewer or other digits throw. */
	public static byte[] decodeHex(int length, byte[] hex) {
		String text = fromBytes(hex).trim();
		if (text.length() < length * 2 || text.length() % 2 != 0)
			throw new MimeException(271, "Invalid hex value \"" + text + "\".");
		byte[] result = new byte[text.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int hi = Character.digit(text.charAt(2 * i), 16), lo = Character.digit(text.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new MimeException(271, "Invalid hex value \"" + text + "\".");
			result[i] = (byte)(hi * 16 + lo);
		}
		return result;
	}

	public static boolean bytesEqual(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static byte[] copyBytes(byte[] data) {
		return data == null ? SecurityConfig.emptyBytes : data.clone();
	}

	/** Throws when there are no bytes. */
	public static void checkBytes(byte[] data) {
		if (data == null || data.length == 0)
			throw new MimeException(271, "Invalid certificate.");
	}

	/** The bytes in PEM armor: base64 in lines of 64 between BEGIN and END lines of the label. */
	public static byte[] toPem(byte[] data, String label) {
		String body = Base64.getMimeEncoder(64, SecurityConfig.crlf).encodeToString(data);
		return toBytes("-----BEGIN " + label + "-----\r\n" + body + "\r\n-----END " + label + "-----\r\n");
	}
}
