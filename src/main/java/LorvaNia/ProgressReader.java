/*
 * Counts the bytes that pass through both read methods and turns the running total into a
 * percentage between two bounds. message is told only when that whole percentage changes, and each
 * notice is made while holding the lock the caller passed in. The inherited read(byte[]) goes
 * through the three-argument read, so it is counted too.
 */
package LorvaNia;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a stream on, telling the message the progress as a percentage from startPercent (nothing
 * read) to endPercent (total bytes read).
 */
public class ProgressReader extends FilterInputStream {
	private final long total;
	private final int startPercent;
	private final int endPercent;
	private final MimeMessage message;
	private final Object syncLock;
	private long count = 0;
	/**
	 * Starting at -1, which no percentage equals, makes the first byte read always send a notice.
	 */
	private int reported = -1;

	public ProgressReader(InputStream in, long total, int startPercent, int endPercent, MimeMessage message, Object syncLock) {
		super(in);
		this.total = total;
		this.startPercent = startPercent;
		this.endPercent = endPercent;
		this.message = message;
		this.syncLock = syncLock;
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b >= 0)
			advance(1);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n > 0)
			advance(n);
		return n;
	}

	private void advance(int n) {
		count += n;
		// With start 20, end 80, total 1000 and 250 bytes read: 20 + 60 * 250 / 1000 = 35. count
		// is capped at total, so reading past it stays at endPercent; a total of zero or less
		// jumps straight to endPercent.
		int percent = total <= 0 ? endPercent : (int)(startPercent + (endPercent - startPercent) * Math.min(count, total) / total);
		if (percent != reported) {
			reported = percent;
			synchronized (syncLock) {
				message.notifyProgress(percent);
			}
		}
	}
}
