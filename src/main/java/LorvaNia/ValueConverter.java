package LorvaNia;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

/**
 * Turns values into text and text into values of a column's SQL type.
 */
public class ValueConverter {

	/** The text of a value: numbers without exponent, dates in ISO 8601; defaultValue for null. */
	public static String asString( Object value, String defaultValue ) {
		if( value == null )
			return defaultValue;
		else if( value instanceof BigDecimal )
			return ((BigDecimal)value).toPlainString();
		else if( value instanceof java.util.Date )
			return new DateValue( (java.util.Date)value ).toString();
		else
			return value.toString();
	}

	public String format( Object value ) {
		return asString( value, null );
	}

	/**
	 * The value of text for a column of the given java.sql.Types type: a BigDecimal (rounded to
	 * the scale when it is above 0) for DECIMAL and NUMERIC, a Double for DOUBLE, FLOAT and REAL,
	 * a DateValue for TIMESTAMP and DATE (a DATE without its time). Other types, and text that
	 * does not read as the type, keep the text.
	 */
	public Object parse( String text, int sqlType, int scale ) {
		try {
			switch( sqlType ) {
			case Types.DECIMAL:
			case Types.NUMERIC:
				BigDecimal n = new BigDecimal( text.trim() );
				return scale > 0 ? n.setScale( scale, RoundingMode.HALF_UP ) : n;
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return Double.valueOf( text.trim() );
			case Types.TIMESTAMP:
				return DateValue.parse( text );
			case Types.DATE:
				return DateValue.parse( text, true, false );
			default:
				return text;
			}
		} catch( Exception x ) {
			return text;
		}
	}
}
