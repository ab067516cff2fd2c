package LorvaNia;

import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of a stream from a start offset, for a given length.
 */
public class ContentStream extends InputStream {
	private final InputStream in;
	private long toSkip;
	private long remaining;
	private final boolean closeSource;

	/** @param closeSource whether close() closes the stream read from. */
	public ContentStream(InputStream in, long start, long length, boolean closeSource) {
		this.in = in;
		this.toSkip = start;
		this.remaining = length;
		this.closeSource = closeSource;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		while (toSkip > 0) {
			long n = in.skip(toSkip);
			if (n <= 0) {
				if (in.read() < 0)
					return -1;
				n = 1;
			}
			toSkip -= n;
		}
		if (remaining <= 0)
			return -1;
		int n = in.read(b, off, (int)Math.min(len, remaining));
		if (n > 0)
			remaining -= n;
		return n;
	}

	@Override
	public void close() throws IOException {
		if (closeSource)
			in.close();
	}
}
