package LorvaNia;

/**
 * One config request: "name" asks for the value, "name=value" sets it.
 */
public class ConfigSetting {
	private final String name;
	private final String value;

	public ConfigSetting(String text) {
		int i = text.indexOf('=');
		name = (i < 0 ? text : text.substring(0, i)).trim();
		value = i < 0 ? null : text.substring(i + 1).trim();
	}

	public String getName() {
		return name;
	}

	/** The name without regard to case. */
	public boolean nameIs(String other) {
		return name.equalsIgnoreCase(other);
	}

	public boolean isQuery() {
		return value == null;
	}

	public String getValue() {
		return value;
	}

	public String getStringValue() {
		return value == null ? "" : value;
	}

	/** true for "true", "yes", "on" and "1" in any case. */
	public boolean getBooleanValue() {
		return StringUtils.toBoolean(value, false);
	}

	public int getIntValue() {
		try {
			return Integer.parseInt(getStringValue());
		} catch (NumberFormatException e) {
			throw new DecodeException(e, 202, "Invalid value \"" + value + "\" for \"" + name + "\".");
		}
	}
}
