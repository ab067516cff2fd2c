package LorvaNia;

/**
 * An error of the MIME and certificate code; a DecodeException, so SecurityConfig keeps it as is.
 */
public class MimeException extends DecodeException {

	public MimeException(int code, String message) {
		super(code, message);
	}

	public MimeException(Exception cause) {
		super(cause);
	}

	public MimeException(Exception cause, int code, String message) {
		super(cause, code, message);
	}

	/** The message of the exception, or its class name when it has none. */
	public static String describe(Exception e) {
		return ErrorFormatter.describe(e);
	}
}
