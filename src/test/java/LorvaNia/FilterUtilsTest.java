/*
 * Checks splitting a connection string into a table of names and values.
 */
package LorvaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Test;

public class FilterUtilsTest {

    @Test
    public void connectionStringTakesQuotedValuesWithSemicolonsAndDoubledQuotes() throws Exception {
        // Single quotes keep a semicolon inside the value, and inside double quotes a doubled
        // quote gives one quote. Empty parts between semicolons are skipped. Spaces around names
        // and the equals sign are trimmed, while a space inside a name stays.
        Hashtable<String, String> attrs = FilterUtils.parseConnectionString("Logfile='C:\\a;b.txt'; Other=\"x=\"\"y\"\"\" ;; Proxy Port = 81");
        assertEquals("C:\\a;b.txt", attrs.get("Logfile"));
        assertEquals("x=\"y\"", attrs.get("Other"));
        assertEquals("81", attrs.get("Proxy Port"));
        assertEquals(3, attrs.size());
    }

    @Test
    public void connectionStringPartWithoutValueIsRefused() {
        try {
            FilterUtils.parseConnectionString("Timeout=30;Verbose");
            fail();
        } catch (ApiException e) {
            assertEquals("Invalid connection string: 'Verbose' has no value.", e.getMessage());
        }
    }
}
