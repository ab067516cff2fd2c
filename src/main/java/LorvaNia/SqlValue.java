package LorvaNia;

import java.math.BigDecimal;

/**
 * A value in an expression: its type and its data. Numbers may be held as text ("5.0") or as a
 * Number, dates as a DateValue.
 */
public class SqlValue {
	private static final SqlValue NULL_VALUE = new SqlValue( ValueType.NULL, null );

	private final ValueType type;
	private final Object data;

	public SqlValue( ValueType type, Object data ) {
		this.type = type;
		this.data = data;
	}

	public static SqlValue nullValue() {
		return NULL_VALUE;
	}

	/**
	 * The value of a Java object, typed by its class: null, a Number (held as its text, as a
	 * literal is), a Boolean, a DateValue or a java.util.Date (read in this machine's zone);
	 * anything else is a STRING holding the object itself.
	 */
	public static SqlValue of( Object value ) {
		if( value == null )
			return NULL_VALUE;
		else if( value instanceof Number )
			return new SqlValue( ValueType.NUMBER, ValueConverter.asString( value, null ) );
		else if( value instanceof Boolean )
			return new SqlValue( ValueType.BOOLEAN, value );
		else if( value instanceof DateValue )
			return new SqlValue( ValueType.DATE, value );
		else if( value instanceof java.util.Date )
			return new SqlValue( ValueType.DATE, new DateValue( (java.util.Date)value ) );
		else
			return new SqlValue( ValueType.STRING, value );
	}

	public ValueType getType() {
		return type;
	}

	/** The data as it is held. */
	public Object getData() {
		return data;
	}

	/** The value as a Java object: a number held as text comes as a BigDecimal. */
	public Object getObject() {
		if( ValueType.NUMBER == type && data instanceof String ) {
			BigDecimal n = toNumber();
			return n != null ? n : data;
		}
		return data;
	}

	public String asString( String defaultValue ) {
		return ValueConverter.asString( data, defaultValue );
	}

	/** The value as a number, or null when it is not one. */
	BigDecimal toNumber() {
		try {
			return new BigDecimal( asString( "" ).trim() );
		} catch( NumberFormatException x ) {
			return null;
		}
	}

	/**
	 * Orders two values that are not null: as numbers when one is a NUMBER and both read as
	 * numbers, as dates when one is a DATE and both read as dates, else as text ignoring case.
	 */
	int compareTo( SqlValue other ) {
		if( ValueType.NUMBER == type || ValueType.NUMBER == other.type ) {
			BigDecimal n1 = toNumber();
			BigDecimal n2 = other.toNumber();
			if( n1 != null && n2 != null )
				return n1.compareTo( n2 );
		}
		if( ValueType.DATE == type || ValueType.DATE == other.type ) {
			try {
				return toDate().compareTo( other.toDate() );
			} catch( ApiException x ) {
			}
		}
		return asString( "" ).compareToIgnoreCase( other.asString( "" ) );
	}

	private DateValue toDate() throws ApiException {
		return data instanceof DateValue ? (DateValue)data : DateValue.parse( asString( "" ) );
	}
}
