package LorvaNia;

import java.util.Vector;

/**
 * Header lists: parsing header text and looking names up.
 */
public class HeaderUtil {

	/**
	 * Adds the headers of the text to the list. A line that starts with a space or a tab goes on
	 * the header before it (unfolding); a line without a colon is dropped.
	 */
	public static void parse(Vector headers, String text) {
		HeaderField last = null;
		for (String line : text.split("\r?\n")) {
			if (line.length() == 0)
				continue;
			if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && last != null) {
				last.setValue(last.getValue() + " " + line.trim());
				continue;
			}
			int colon = line.indexOf(':');
			if (colon <= 0) {
				last = null;
				continue;
			}
			last = new HeaderField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			headers.add(last);
		}
	}

	/** Returns the first header of the name, without regard to case, or null. */
	public static HeaderField find(Vector headers, String name) {
		for (int i = 0; i < headers.size(); i++)
			if (((HeaderField)headers.get(i)).isNamed(name))
				return (HeaderField)headers.get(i);
		return null;
	}

	public static boolean contains(Vector headers, String name) {
		return find(headers, name) != null;
	}
}
