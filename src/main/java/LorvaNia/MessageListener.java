package LorvaNia;

/**
 * Receives what a MimeMessage reports while it loads and saves.
 */
public interface MessageListener {
	/** A header of a part as it is parsed; partIndex is -1 for the message's own headers. */
	void onPartHeader(int partIndex, String name, byte[] value);

	void onProgress(int percentDone);
}
