package LorvaNia;

import java.nio.charset.Charset;

/**
 * Turns header text into bytes.
 */
public class ContentEncoder {

	/** UTF-8 bytes of the text; null gives no bytes. */
	public static byte[] encode(String text) {
		return StringUtil.toBytes(text);
	}

	public static byte[] encodeWith(String text, String charset) {
		return text == null ? SecurityConfig.emptyBytes : text.getBytes(Charset.forName(charset));
	}
}
