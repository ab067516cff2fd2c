/*
 * Hands straight to String.replaceAll, so "$" and backslash are special in replacement.
 */
package LorvaNia;

/**
 * Regular expression helpers.
 */
public class RegexUtil {

	public static String replaceAll(String text, String regex, String replacement) {
		return text.replaceAll(regex, replacement);
	}
}
