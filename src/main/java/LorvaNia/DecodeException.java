package LorvaNia;

/**
 * An error of the library with its numeric code.
 */
public class DecodeException extends RuntimeException {
	private final int code;

	public DecodeException(int code, String message) {
		super(message);
		this.code = code;
	}

	public DecodeException(Exception cause) {
		this(cause, 0, ErrorFormatter.describe(cause));
	}

	public DecodeException(Exception cause, int code, String message) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
