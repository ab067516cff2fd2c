package LorvaNia;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Header text: folding long lines, and decoding the encoded words of RFC 2047.
 */
public class HeaderCodec {
	private static String defaultEncoding = "";
	private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?\\s]+)\\?([BbQq])\\?([^?\\s]*)\\?=");

	/** The charset header text is written in; "" for UTF-8. */
	public static String getDefaultEncoding() {
		return defaultEncoding;
	}

	public static String toText(byte[] data) {
		return StringUtil.fromBytes(data);
	}

	/**
	 * Folds prefix + value into lines of at most width characters where spaces allow, breaking
	 * before a space; the lines are joined by CRLF, and the last has no line break.
	 */
	public static String fold(String prefix, String value, int width) {
		StringBuilder sb = new StringBuilder();
		String line = prefix + value;
		int min = prefix.length();
		while (line.length() > width) {
			int cut = line.lastIndexOf(' ', width);
			if (cut < min)
				cut = line.indexOf(' ', min);
			if (cut < min || cut == line.length() - 1)
				break;
			sb.append(line, 0, cut).append("\r\n");
			line = line.substring(cut);
			min = 1;
		}
		return sb.append(line).toString();
	}

	/**
	 * Decodes the encoded words (=?charset?B?...?= and =?charset?Q?...?=) in the text; the space
	 * between two encoded words is dropped. A word in an unknown charset stays as it is.
	 */
	public static String decodeWords(String text) {
		Matcher m = ENCODED_WORD.matcher(text);
		StringBuilder sb = new StringBuilder();
		int last = 0;
		boolean afterWord = false;
		while (m.find()) {
			String between = text.substring(last, m.start());
			if (!(afterWord && between.trim().length() == 0))
				sb.append(between);
			String word = m.group(0);
			try {
				byte[] data;
				if (m.group(2).equalsIgnoreCase("B"))
					data = Base64.getDecoder().decode(m.group(3));
				else
					data = decodeQ(m.group(3));
				word = new String(data, Charset.forName(m.group(1)));
			} catch (IllegalArgumentException e) {
				// unknown charset or bad encoding: keep the word
			}
			sb.append(word);
			last = m.end();
			afterWord = true;
		}
		return sb.append(text.substring(last)).toString();
	}

	private static byte[] decodeQ(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '_')
				out.write(' ');
			else if (c == '=' && i + 2 < s.length()) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else
				out.write(c);
		}
		return out.toByteArray();
	}
}
