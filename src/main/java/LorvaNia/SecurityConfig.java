/*
 * Holds per-instance charset settings and one pending error that is guarded by a caller-supplied
 * lock object. It also holds process-wide static flags for the platform security API and FIPS
 * mode. config parses a setting string, and getOrSetConfig dispatches on its name: a query returns
 * the current value as text, and an update applies it and returns "". Static initializers build
 * CR/LF byte constants and, on a Dalvik VM, turn the platform API off.
 */
package LorvaNia;

import java.io.File;
import java.util.Locale;

public class SecurityConfig {

	public void init() {
		// first is true until one init call has finished; the finally sets wasCalled even if
		// onInit throws, so a retry passes false.
		boolean first = !wasCalled;
		try {
			onInit(first);
		} finally {
			wasCalled = true;
		}
	}

	/** Hook for subclasses; the argument is true on the first call of init(). */
	public void onInit(boolean first) {
	}

	/** Specifies if the platform security API should be used. */
	public static void setUsePlatformSecurityApi(boolean value) {
		// Only enabling is restricted: on Android, true throws 702, and false is always stored.
		// The flag is static, so it affects every instance.
		if (value) {
			String message = "The 'UsePlatformSecurityAPI' functionality is unavailable in current platform.";
			if (isAndroid()) {
				throw new DecodeException(702, message);
			}
		}
		usePlatformSecurityApi = value;
	}

	/** Gets or sets a configuration value (may be overridden by subclasses). */
	protected String getOrSetConfig(ConfigSetting config) throws DecodeException {
		// Setting names are tested in this order; an unknown name ends in the 202 exception below.
		if (config.nameIs("UsePlatformSecurityAPI")) {
			if (config.isQuery()) {
				return "" + usePlatformSecurityApi;
			} else {
				setUsePlatformSecurityApi(config.getBooleanValue());
			}
		} else if (config.nameIs("UseInternalSecurityAPI") || config.nameIs("UseManagedSecurityAPI")) {
			// These aliases read and write the negation of usePlatformSecurityApi: setting
			// UseInternalSecurityAPI to true stores false, while setting it to false on Android
			// throws 702.
			if (config.isQuery()) {
				return "" + !usePlatformSecurityApi;
			} else {
				setUsePlatformSecurityApi(!config.getBooleanValue());
			}
		} else if (config.nameIs("UseFIPSCompliantAPI")) {
			if (config.isQuery()) {
				return "" + useFipsApi;
			} else {
				// The flag is assigned before the provider call, so it already holds the new value
				// if setFipsMode throws.
				useFipsApi = config.getBooleanValue();
				CryptoProviders.setFipsMode(useFipsApi);
			}
		} else if (config.nameIs("CryptoProvider")) {
			if (config.isQuery()) {
				return CryptoProviders.getProvider().getName();
			} else {
				CryptoProviders.setProvider(config.getValue());
			}
		} else if (config.nameIs("charset") || config.nameIs("encoding")) {
			if (config.isQuery()) {
				return getCharset();
			} else {
				setCharset(config.getStringValue());
			}
		} else if (config.nameIs("charsetmode")) {
			if (config.isQuery()) {
				return "" + getCharsetMode();
			} else {
				setCharsetMode(config.getIntValue());
			}
		} else {
			throw new DecodeException(202, "Unknown config property name \"" + config.getName() + "\".");
		}
		return "";
	}

	/** Gets or sets a configuration value. */
	public String config(String value) throws DecodeException {
		return getOrSetConfig(new ConfigSetting(value));
	}

	public void onStatus(int statusCode, String value) {
	}

	//// Charset and language-dependent methods

	public void setStrict(boolean enabled) throws DecodeException {
	}

	/**
	 * Always false in this class; callers get a different answer only from a subclass that
	 * overrides it.
	 */
	public boolean isBusy() {
		return false;
	}

	/** Sets the language-dependent data handling mode. */
	public void setCharsetMode(int value) {
		charsetOptions.setMode(value);
	}

	public int getCharsetMode() {
		return charsetOptions.getMode();
	}

	/** Sets the language-dependent data encoding. */
	public void setCharset(String value) {
		charsetOptions.setCharset(value);
	}

	public String getCharset() {
		return charsetOptions.getCharset();
	}

	/** Returns the length of a string. */
	public int length(String str) {
		return str.length();
	}

	/** Compares strings. */
	public int compare(String str1, String str2) {
		// Uses String.compareTo, so compare("a", "c") returns -2, and a null first argument throws
		// NullPointerException.
		return str1.compareTo(str2);
	}

	//// Errors

	/** Sets an error; null clears it, otherwise only the first one is kept. */
	public void setException(Exception e) {
		// The first error wins: later errors are dropped until null clears it, and errors of other
		// types are wrapped in DecodeException.
		synchronized (syncLock) {
			if (e == null) {
				exception = null;
			} else if (exception == null) {
				exception = e instanceof DecodeException ? (DecodeException)e : new DecodeException(e);
			}
		}
	}

	protected void throwPending() throws DecodeException {
		synchronized (syncLock) {
			if (exception != null) {
				try {
					// At most one error is thrown per call; the finally clears it, so a later call
					// reaches pendingError.
					throw exception;
				} finally {
					exception = null;
				}
			}
			if (pendingError != null) {
				try {
					throw pendingError;
				} finally {
					pendingError = null;
				}
			}
		}
	}

	//// Initialization

	protected SecurityConfig(Object syncObject) {
		// The lock is set first so the instance never exists with a null syncLock, which
		// setException and throwPending synchronize on.
		setSyncLock(syncObject);
		setCharsetMode(defaultCharsetMode());
	}

	public void setSyncLock(Object syncObject) {
		if (syncObject == null) {
			throw new DecodeException(202, "Synchronization object cannot be null.");
		}
		syncLock = syncObject;
	}

	/**
	 * Returns a default charset mode value depending on current system settings:
	 * 1 if the language is Japanese, otherwise 0.
	 */
	protected int defaultCharsetMode() {
		Locale locale = Locale.getDefault();
		if (locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
			return 1;
		}
		return 0;
	}

	//// Fields

	protected DecodeException exception = null;
	protected DecodeException pendingError = null;
	protected CharsetOptions charsetOptions = new CharsetOptions(false);
	protected boolean wasCalled = false;

	protected Object syncLock = null;
	public boolean dirty = false;
	protected boolean finished = false;

	// Default values

	public final static byte[] emptyBytes = new byte[0];
	public final static char[] emptyChars = new char[0];
	public final static byte[] carriageReturn = new byte[1];
	public final static byte[] lineFeed = new byte[1];
	public final static byte[] crlf = new byte[2];
	public final static byte[] doubleCrlf = new byte[4];
	static {
		carriageReturn[0] = 13;
		lineFeed[0] = 10;
		crlf[0] = 13;
		crlf[1] = 10;
		doubleCrlf[0] = 13;
		doubleCrlf[1] = 10;
		doubleCrlf[2] = 13;
		doubleCrlf[3] = 10;
	}
	public final static String lineSeparator = System.getProperty("line.separator", "\r\n");
	public final static byte[] lineSeparatorBytes = ByteUtils.getBytes(lineSeparator);
	public final static String fileSeparator = File.separator;

	public static boolean usePlatformSecurityApi = true; // default
	public static boolean useFipsApi = false;

	private static boolean androidPlatform = false;
	static {
		// This block runs after usePlatformSecurityApi gets its default of true, since static
		// initializers run in textual order; on Dalvik its false therefore sticks.
		String vmName = System.getProperty("java.vm.name");
		if (vmName != null) {
			if (vmName.equalsIgnoreCase("Dalvik")) {
				androidPlatform = true;
				usePlatformSecurityApi = false;
			}
		}
	}

	public static boolean isAndroid() {
		return androidPlatform;
	}

}
