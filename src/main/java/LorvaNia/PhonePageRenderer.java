package LorvaNia;

import java.util.Vector;

/**
 * The parts of the page that calls an operation from a phone: the head, one form field per input
 * and the end. The page uses jQuery Mobile.
 */
public class PhonePageRenderer {

	public static String renderHeader(String title) {
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html>\n");
		sb.append("<html>\n<head>\n");
		sb.append("  <meta charset=\"utf-8\"/>\n");
		sb.append("  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>\n");
		sb.append("  <title>").append(OptionUtils.escapeXml(title)).append("</title>\n");
		sb.append("  <link rel=\"stylesheet\" href=\"https://code.jquery.com/mobile/1.4.5/jquery.mobile-1.4.5.min.css\"/>\n");
		sb.append("  <script src=\"https://code.jquery.com/jquery-1.11.1.min.js\"></script>\n");
		sb.append("  <script src=\"https://code.jquery.com/mobile/1.4.5/jquery.mobile-1.4.5.min.js\"></script>\n");
		sb.append("</head>\n<body>\n");
		return sb.toString();
	}

	/**
	 * A labelled field for an input: a list of its values when it has some, else a box of the
	 * type its style names ("text" when none), holding its default.
	 */
	public static String renderField(String name, String id, String style, String defaultValue, String description, Vector values) {
		StringBuilder sb = new StringBuilder();
		String n = OptionUtils.escapeXml(name);
		sb.append("    <div data-role=\"fieldcontain\">\n");
		sb.append("      <label for=\"").append(id).append("\">").append(n).append("</label>\n");
		if (values != null && values.size() > 0) {
			sb.append("      <select name=\"").append(n).append("\" id=\"").append(id).append("\">\n");
			for (int i = 0; i < values.size(); i++) {
				String v = OptionUtils.escapeXml((String) values.elementAt(i));
				sb.append("        <option value=\"").append(v).append("\"");
				if (values.elementAt(i).equals(defaultValue)) sb.append(" selected=\"selected\"");
				sb.append(">").append(v).append("</option>\n");
			}
			sb.append("      </select>\n");
		}
		else {
			sb.append("      <input type=\"").append(StringUtils.isEmpty(style) ? "text" : OptionUtils.escapeXml(style));
			sb.append("\" name=\"").append(n).append("\" id=\"").append(id);
			sb.append("\" value=\"").append(OptionUtils.escapeXml(defaultValue)).append("\"/>\n");
		}
		if (!StringUtils.isEmpty(description)) {
			sb.append("      <p>").append(OptionUtils.escapeXml(description)).append("</p>\n");
		}
		sb.append("    </div>\n");
		return sb.toString();
	}

	/** Closes the page opened after the header, and the document. */
	public static String renderFooter() {
		return "</div>\n</body>\n</html>\n";
	}
}
