package LorvaNia;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads a MIME message: lines up to a terminator, and runs of bytes up to a pattern. Bytes read
 * from the stream but not yet taken wait in a buffer; the position counts the bytes taken. A
 * read error is thrown as a MimeException.
 */
public class LineReader {
	private final InputStream in;
	private final byte[] terminator;
	private byte[] buffer = new byte[1024];
	private int head = 0;
	private int tail = 0;
	private long position = 0;
	private long readCount = 0;
	private boolean clearBuffer = false;
	private boolean found = false;

	public LineReader(InputStream in, byte[] terminator) {
		this.in = in;
		this.terminator = terminator;
	}

	/** The bytes up to the terminator, which is taken too; at the end of the stream, the rest. */
	public byte[] readLine() {
		int end = fill(terminator);
		byte[] line = Arrays.copyOfRange(buffer, head, end < 0 ? tail : end);
		take(end < 0 ? tail - head : end - head + terminator.length);
		return line;
	}

	/**
	 * Reads until the pattern is found (isFound tells whether it was). With clearBuffer, the bytes
	 * up to and including the pattern are taken and not kept; without it, they wait for readLine.
	 */
	public void readUntil(byte[] pattern) {
		if (!clearBuffer) {
			found = fill(pattern) >= 0;
			return;
		}
		int i = indexOf(pattern);
		while (i < 0) {
			if (tail - head >= pattern.length)
				take(tail - head - pattern.length + 1);
			if (!readByte()) {
				take(tail - head);
				found = false;
				return;
			}
			i = endsWith(pattern) ? tail - pattern.length : -1;
		}
		take(i - head + pattern.length);
		found = true;
	}

	public void setClearBuffer(boolean value) {
		clearBuffer = value;
	}

	public boolean isFound() {
		return found;
	}

	/** The number of bytes taken. */
	public long getPosition() {
		return position;
	}

	/** The number of bytes read from the stream. */
	public long getReadCount() {
		return readCount;
	}

	// index of the pattern in the buffer, reading until it is there; -1 at the end of the stream
	private int fill(byte[] pattern) {
		int i = indexOf(pattern);
		while (i < 0) {
			if (!readByte())
				return -1;
			i = endsWith(pattern) ? tail - pattern.length : -1;
		}
		return i;
	}

	private boolean readByte() {
		int b;
		try {
			b = in.read();
		} catch (IOException e) {
			throw new MimeException(e);
		}
		if (b < 0)
			return false;
		readCount++;
		if (tail == buffer.length) {
			byte[] grown = new byte[Math.max(buffer.length, 2 * (tail - head) + 1)];
			System.arraycopy(buffer, head, grown, 0, tail - head);
			tail -= head;
			head = 0;
			buffer = grown;
		}
		buffer[tail++] = (byte)b;
		return true;
	}

	private void take(int count) {
		head += count;
		position += count;
	}

	private boolean endsWith(byte[] pattern) {
		if (tail - head < pattern.length)
			return false;
		for (int i = 0; i < pattern.length; i++)
			if (buffer[tail - pattern.length + i] != pattern[i])
				return false;
		return true;
	}

	private int indexOf(byte[] pattern) {
		outer:
		for (int i = head; i + pattern.length <= tail; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (buffer[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
