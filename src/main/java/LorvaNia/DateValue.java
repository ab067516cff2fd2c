package LorvaNia;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;

/**
 * A date and time with the zone offset it is shown in. Text is read in ISO 8601
 * ("2017-05-01", "2017-05-01 10:00:00", "2017-05-01T10:00:00-07:00"); without an offset it is
 * UTC.
 */
public class DateValue implements Comparable<DateValue> {
	private OffsetDateTime value;
	private final boolean dateOnly;

	private DateValue( OffsetDateTime value, boolean dateOnly ) {
		this.value = value;
		this.dateOnly = dateOnly;
	}

	/** A java.util.Date in this machine's zone; a java.sql.Date is a date without time. */
	public DateValue( java.util.Date date ) {
		this( OffsetDateTime.ofInstant( Instant.ofEpochMilli( date.getTime() ), ZoneId.systemDefault() ), date instanceof java.sql.Date );
	}

	public static DateValue now() {
		return new DateValue( OffsetDateTime.now( ZoneOffset.UTC ), false );
	}

	public static DateValue parse( String text ) throws ApiException {
		return parse( text, false, false );
	}

	/**
	 * @param dateOnly keep only the date: the time becomes midnight and the text form has no time
	 * @param utc show the value in UTC instead of the offset it was written with
	 */
	public static DateValue parse( String text, boolean dateOnly, boolean utc ) throws ApiException {
		String s = text == null ? "" : text.trim();
		OffsetDateTime t;
		try {
			if( s.length() == 10 ) {
				t = LocalDate.parse( s ).atStartOfDay().atOffset( ZoneOffset.UTC );
			} else {
				TemporalAccessor p = DateTimeFormatter.ISO_DATE_TIME.parseBest( s.replace( ' ', 'T' ), OffsetDateTime::from, LocalDateTime::from );
				t = p instanceof OffsetDateTime ? (OffsetDateTime)p : ((LocalDateTime)p).atOffset( ZoneOffset.UTC );
			}
		} catch( DateTimeException x ) {
			throw new ApiException( "", "Unable to read [{0}] as a date.", text );
		}
		if( utc )
			t = t.withOffsetSameInstant( ZoneOffset.UTC );
		if( dateOnly )
			t = t.truncatedTo( ChronoUnit.DAYS );
		return new DateValue( t, dateOnly );
	}

	/** Reads text in which, as in a format pattern, quotes mark literal parts ("1970-01-01'T'08:00:00Z"). */
	public static DateValue fromString( String text ) throws ApiException {
		return parse( text.replace( "'", "" ) );
	}

	/** The text for a pattern of letters as java.time.format.DateTimeFormatter reads them. */
	public String format( String pattern ) {
		return DateTimeFormatter.ofPattern( pattern ).format( value );
	}

	/** Milliseconds since 1970-01-01T00:00:00Z. */
	public long getTime() {
		return value.toInstant().toEpochMilli();
	}

	public void addDays( int days ) {
		value = value.plusDays( days );
	}

	@Override
	public int compareTo( DateValue other ) {
		return value.toInstant().compareTo( other.value.toInstant() );
	}

	@Override
	public String toString() {
		return format( dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ssXXX" );
	}
}
