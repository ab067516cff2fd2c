package LorvaNia;

/**
 * Builds the ApiException for a code and a message whose {0}, {1}... are filled from args.
 */
public class ErrorFactory {

	public static ApiException create(String code, String message, Object[] args) {
		return MessageFormatter.createException(code, message, args);
	}
}
