package LorvaNia;

/**
 * The base of the MIME components: SecurityConfig, with config names first offered to
 * getProperty, which subclasses extend, and the line-break patterns of MIME text.
 */
public class PropertyHolder extends SecurityConfig {
	/** The line break between the lines of a message. */
	protected static final byte[] lineBreak = crlf;
	/** Ends a header block: what LineReader.readLine reads up to. */
	protected static final byte[] lineTerminator = doubleCrlf;
	/**
	 * What the first boundary line is read up to after the boundary. Nothing: its line break
	 * is left for the header block of the first part.
	 */
	protected static final byte[] boundaryTerminator = emptyBytes;

	protected PropertyHolder(Object syncObject) {
		super(syncObject);
	}

	@Override
	public String config(String value) {
		return getProperty(new PropertyAccessor(value));
	}

	/** Gets or sets the named property; the base handles the names of SecurityConfig. */
	protected String getProperty(PropertyAccessor ptyAccessor) {
		return getOrSetConfig(ptyAccessor);
	}
}
