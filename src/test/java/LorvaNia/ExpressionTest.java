/*
 * Parses SELECT statements and evaluates their column expressions against rows of text values
 * supplied through a context lookup. It covers arithmetic precedence, comparisons with nulls,
 * FORMAT over dates and numbers, and aggregates fed row by row through accumulate. Each column is
 * read back as a string, so the expected texts show how numbers and nulls are rendered.
 */
package LorvaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class ExpressionTest {

	/** The select's columns evaluated for one row of text values (Size typed as a number). */
	private static String[] evaluate( String sql, Map<String, String> row ) throws Exception {
		SelectStatement s = ParsedSql.parse( sql ).getSelect();
		// A column missing from the row, or null, becomes the SQL null value; Size is typed as a
		// number and every other column as a string.
		s.setContext( name -> row.get( name ) == null ? SqlValue.nullValue()
				: new SqlValue( name.equals( "Size" ) ? ValueType.NUMBER : ValueType.STRING, row.get( name ) ) );
		List<ComplexInstance> columns = s.getColumns();
		String[] values = new String[columns.size()];
		for( int i = 0; i < values.length; i++ )
			values[i] = columns.get( i ).evaluate().asString( null );
		return values;
	}

	private static Map<String, String> row( String name, String size, String created ) {
		Map<String, String> row = new HashMap<String, String>();
		row.put( "Name", name );
		row.put( "Size", size );
		row.put( "Created", created );
		return row;
	}

	@Test
	public void arithmeticFollowsPrecedence() throws Exception {
		// With Size 10, 10*2+1 gives 21.0, (10+2)%5 gives 2.0, and division by zero gives
		// Infinity; each result comes back as a double.
		String[] v = evaluate( "SELECT Size * 2 + 1, (Size + 2) % 5, Size / 0 FROM Files", row( "a", "10", null ) );
		assertEquals( "21.0", v[0] );
		assertEquals( "2.0", v[1] );
		assertEquals( "Infinity", v[2] );
	}

	@Test
	public void comparisonsAndNulls() throws Exception {
		// Name = 'REPORT' is true for report, so text equality ignores case. Size = NULL gives
		// null, and a null Created still lets OR be true and AND be false.
		String[] v = evaluate( "SELECT Size > 9, Name = 'REPORT', Name < 'b', Size = NULL, Created = 'x' OR Size >= 10, Created = 'x' AND Size < 10 FROM Files",
				row( "report", "10", null ) );
		assertEquals( "true", v[0] );
		assertEquals( "true", v[1] );
		assertEquals( "false", v[2] );
		assertNull( v[3] );
		assertEquals( "true", v[4] );
		assertEquals( "false", v[5] );
	}

	@Test
	public void formatOverADateAndANumber() throws Exception {
		Locale locale = Locale.getDefault();
		// The default locale is fixed to US so the grouping and decimal marks are known, and it is
		// restored afterward.
		Locale.setDefault( Locale.US );
		try {
			String[] v = evaluate( "SELECT FORMAT(Created, 'yyyy-MM-dd HH:mm'), FORMAT(Size, '#,##0.00'), FORMAT(Name, '0') FROM Files",
					row( "n/a", "1234.5", "2017-05-01T10:00:00-07:00" ) );
			assertEquals( "2017-05-01 10:00", v[0] );
			assertEquals( "1,234.50", v[1] );
			assertEquals( "n/a", v[2] );
		} finally {
			Locale.setDefault( locale );
		}
	}

	@Test
	public void aggregatesSkipNulls() throws Exception {
		SelectStatement s = ParsedSql.parse( "SELECT COUNT(*), COUNT(Size), SUM(Size), AVG(Size), MIN(Size), MAX(Name) FROM Files" ).getSelect();
		Map<String, String> current = new HashMap<String, String>();
		s.setContext( name -> current.get( name ) == null ? SqlValue.nullValue()
				: new SqlValue( name.equals( "Size" ) ? ValueType.NUMBER : ValueType.STRING, current.get( name ) ) );
		// The middle row has a null Size, which COUNT(Size), SUM, AVG and MIN leave out: 9 and 10
		// give 19, 9.5 and 9. COUNT(*) counts all 3 rows.
		for( String[] r : new String[][] { { "b", "9" }, { "c", null }, { "a", "10" } } ) {
			current.put( "Name", r[0] );
			current.put( "Size", r[1] );
			s.accumulate();
		}
		String[] expected = { "3", "2", "19", "9.5", "9", "c" };
		for( int i = 0; i < expected.length; i++ )
			assertEquals( expected[i], s.getColumns().get( i ).evaluate().asString( null ) );
	}
}
