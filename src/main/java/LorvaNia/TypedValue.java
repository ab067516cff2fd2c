package LorvaNia;

/**
 * A value with the java.sql.Types type it is bound as.
 */
class TypedValue {
	private final int type;
	private final Object value;

	public TypedValue( int type, Object value ) {
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}
}
