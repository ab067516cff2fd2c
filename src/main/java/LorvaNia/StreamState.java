package LorvaNia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * The source and target of a part being decoded or encoded, and the transfer encodings.
 * Each method reads the whole source and writes the result to the target.
 */
public class StreamState {
	public InputStream source;
	public OutputStream target;
	private final Object syncLock;

	public StreamState(InputStream source, Object syncLock) {
		this.source = source;
		this.syncLock = syncLock;
	}

	public void encodeBase64() throws IOException {
		synchronized (syncLock) {
			target.write(Base64.getMimeEncoder().encode(source.readAllBytes()));
		}
	}

	/** Characters outside the base64 alphabet, such as line breaks, are skipped. */
	public void decodeBase64() throws IOException {
		synchronized (syncLock) {
			target.write(Base64.getMimeDecoder().decode(source.readAllBytes()));
		}
	}

	/**
	 * Line breaks (CRLF) stay; printable ASCII other than '=' stays, and so do spaces and tabs not
	 * at the end of a line; every other byte becomes =XX. Lines are broken with "=" CRLF to stay
	 * within 76 characters.
	 */
	public void encodeQuotedPrintable() throws IOException {
		synchronized (syncLock) {
			byte[] data = source.readAllBytes();
			StringBuilder out = new StringBuilder();
			int column = 0;
			for (int i = 0; i < data.length; i++) {
				int b = data[i] & 0xff;
				if (b == '\r' && i + 1 < data.length && data[i + 1] == '\n') {
					out.append("\r\n");
					i++;
					column = 0;
					continue;
				}
				boolean lineEnd = i + 1 == data.length || (data[i + 1] == '\r' && i + 2 < data.length && data[i + 2] == '\n');
				String s;
				if ((b >= 33 && b <= 126 && b != '=') || ((b == ' ' || b == '\t') && !lineEnd))
					s = String.valueOf((char)b);
				else
					s = String.format("=%02X", b);
				if (column + s.length() > 75) {
					out.append("=\r\n");
					column = 0;
				}
				out.append(s);
				column += s.length();
			}
			target.write(StringUtil.toBytes(out.toString()));
		}
	}

	/**
	 * Decodes =XX and drops soft line breaks ("=" before a line break). Any other "=" throws, or
	 * stays as it is when ignoreInvalid is true.
	 */
	public void decodeQuotedPrintable(boolean ignoreInvalid) throws IOException {
		synchronized (syncLock) {
			byte[] data = source.readAllBytes();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < data.length; i++) {
				if (data[i] != '=') {
					out.write(data[i]);
				} else if (i + 1 < data.length && data[i + 1] == '\n') {
					i++;
				} else if (i + 2 < data.length && data[i + 1] == '\r' && data[i + 2] == '\n') {
					i += 2;
				} else if (i + 2 < data.length && Character.digit(data[i + 1], 16) >= 0 && Character.digit(data[i + 2], 16) >= 0) {
					out.write(Character.digit(data[i + 1], 16) * 16 + Character.digit(data[i + 2], 16));
					i += 2;
				} else if (ignoreInvalid) {
					out.write(data[i]);
				} else {
					throw new MimeException(283, "Invalid quoted-printable encoding.");
				}
			}
			target.write(out.toByteArray());
		}
	}
}
