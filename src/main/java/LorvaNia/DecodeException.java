package LorvaNia;

/**
 * An error of the library; the numeric code its callers give is not kept.
 */
public class DecodeException extends RuntimeException {
	public DecodeException(int code, String message) {
		super(message);
	}

	public DecodeException(Exception cause) {
		this(cause, 0, ErrorFormatter.describe(cause));
	}

	public DecodeException(Exception cause, int code, String message) {
		super(message, cause);
	}
}
