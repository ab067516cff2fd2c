/*
 * Gives ConfigSetting's queries the names getProperty uses; each method returns what the matching
 * inherited method returns, adding nothing.
 */
package LorvaNia;

/**
 * A config request under the names getProperty uses.
 */
public class PropertyAccessor extends ConfigSetting {

	public PropertyAccessor(String text) {
		super(text);
	}

	public boolean matches(String name) {
		return nameIs(name);
	}

	public boolean isGet() {
		return isQuery();
	}

	public String getString() {
		return getStringValue();
	}

	public int getInt() {
		return getIntValue();
	}

	public boolean getBoolean() {
		return getBooleanValue();
	}
}
