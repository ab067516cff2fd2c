/*
 * Checks when ResultFilter.accept sets the flag in the one-element result array, and how
 * appendLine ends its lines.
 */
package LorvaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class ResultFilterTest {
	@Test
	public void withoutFiltersNothingIsMarkedAndLinesEndInCrlf() throws Exception {
		ResultFilter filter = new ResultFilter("", "", "", "");
		boolean[] result = {false};
		// With every filter empty the flag keeps whatever value it had: false stays false, and
		// after it is set, true stays true.
		filter.accept(new byte[] {1}, "host:443", "host", "", result);
		assertFalse(result[0]);
		result[0] = true;
		filter.accept(new byte[] {1}, "host:443", "host", "", result);
		assertTrue(result[0]);

		filter.appendLine("one");
		filter.appendLine("two");
		// buffer is private, so reflection reads it to show each line ends in CRLF.
		Field buffer = ResultFilter.class.getDeclaredField("buffer");
		buffer.setAccessible(true);
		assertEquals("one\r\ntwo\r\n", buffer.get(filter).toString());
	}

	@Test
	public void onlyAPeerMatchingEveryFilterGivenIsMarked() {
		ResultFilter filter = new ResultFilter("host:443", "host", "", "");
		boolean[] result = {false};
		// The second string differs from the filter's, so the flag stays false.
		filter.accept(new byte[] {1}, "host:443", "other", "", result);
		assertFalse(result[0]);
		filter.accept(new byte[] {1}, "host:443", "host", "", result);
		assertTrue(result[0]);
	}
}
