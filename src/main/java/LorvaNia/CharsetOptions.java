package LorvaNia;

/**
 * The language-dependent data settings of a component: the charset mode and the charset.
 */
public class CharsetOptions {
	private int mode = 0;
	private String charset;

	/** @param utf8 true to start with UTF-8, false to start with the platform's charset (""). */
	public CharsetOptions(boolean utf8) {
		charset = utf8 ? "UTF-8" : "";
	}

	public void setMode(int value) {
		mode = value;
	}

	public int getMode() {
		return mode;
	}

	public void setCharset(String value) {
		charset = value == null ? "" : value;
	}

	public String getCharset() {
		return charset;
	}
}
