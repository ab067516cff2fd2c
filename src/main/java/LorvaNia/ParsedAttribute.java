package LorvaNia;

/**
 * One attribute of a parsed element, its qualified name split at the first ':'.
 */
public class ParsedAttribute {
	private String prefix = "";
	private String localName;
	private String value;

	public ParsedAttribute(String qName, String value) {
		int colon = qName.indexOf(':');
		if (colon > 0) {
			prefix = qName.substring(0, colon);
		}
		localName = qName.substring(colon + 1);
		this.value = value;
	}

	/** "" when the name has no prefix. */
	public String getPrefix() {
		return prefix;
	}

	public String getLocalName() {
		return localName;
	}

	public String getValue() {
		return value;
	}
}
