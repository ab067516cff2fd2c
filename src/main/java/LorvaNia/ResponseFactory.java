package LorvaNia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Turns response text into the bytes or the stream a response carries (UTF-8).
 */
public class ResponseFactory {

	public static byte[] toBytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	public static InputStream fromString(String text) {
		return new ByteArrayInputStream(toBytes(text));
	}

	/**
	 * The parts of s between the separators, each trimmed when trim is set; empty parts are
	 * kept only with keepEmpty. Example: split(" GET, POST,", ",", true, false) gives
	 * [GET, POST].
	 */
	public static String[] split(String s, String separator, boolean trim, boolean keepEmpty) {
		Vector<String> parts = new Vector<String>();
		for (String part : StringUtils.split(s, false, separator)) {
			if (trim) part = part.trim();
			if (keepEmpty || part.length() > 0) parts.add(part);
		}
		return parts.toArray(new String[parts.size()]);
	}
}
