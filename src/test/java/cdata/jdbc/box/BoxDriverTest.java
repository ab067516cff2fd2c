/*
 * Uses BoxDriver the way a program does: both URL prefixes, URL settings taking precedence over
 * Properties, a null result for a foreign URL, the data source, property info, and the runtime
 * key. Statements asked of the connection are refused by its beta-expiry check. Statements built
 * directly by BoxJDBCClassFactory still run, so their input checks and log tracing can be tested.
 * message turns an expected failure into its text for comparison.
 */
package cdata.jdbc.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

/**
 * The jobs of the JDBC driver as a program does them, through DriverManager and, behind the
 * connection's beta-expiry check, BoxJDBCClassFactory.
 */
public class BoxDriverTest {

    /**
     * Runs the action and returns its exception's message; fail throws AssertionError, so the
     * final return exists only for the compiler.
     */
    private static String message(ThrowingRunnable r) {
        try {
            r.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no exception");
        return null;
    }

    /**
     * Needed because Runnable cannot throw checked exceptions such as SQLException.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void connectsWithEitherPrefixTakingSettingsFromUrlBeforeProperties() throws Exception {
        Properties props = new Properties();
        props.setProperty("readonly", "false");
        // The URL says Readonly=true and the Properties say false; the URL wins, and the names
        // match regardless of case.
        Connection box = DriverManager.getConnection("jdbc:box:Readonly=true", props);
        assertTrue(box instanceof BoxConnection);
        assertTrue(box.isReadOnly());

        props.setProperty("readonly", "true");
        // This URL does not set Readonly, so the Properties value true applies.
        Connection cdata = DriverManager.getConnection("jdbc:cdata:box:Timeout=30", props);
        assertTrue(cdata.isReadOnly());

        box.close();
        assertTrue(box.isClosed());
        cdata.close();
    }

    @Test
    public void anotherDriversUrlGivesNull() throws Exception {
        // Under the JDBC contract, a null return lets DriverManager try other drivers.
        assertNull(new BoxDriver().connect("jdbc:other:Readonly=true", new Properties()));
    }

    @Test
    public void dataSourceConnectsWithItsUrl() throws Exception {
        Connection conn = new BoxDataSource("cdata.jdbc.box.BoxDriver", "jdbc:box:Readonly=true").getConnection();
        assertTrue(conn.isReadOnly());
        conn.close();
    }

    @Test
    public void propertyInfoListsSettingsWithValuesDescriptionsAndChoices() throws Exception {
        // The lowercase name in the URL fills the Verbosity entry; a setting the loop does not
        // find stays null and fails at the assertion.
        DriverPropertyInfo[] info = new BoxDriver().getPropertyInfo("jdbc:box:verbosity=3", new Properties());
        DriverPropertyInfo verbosity = null;
        DriverPropertyInfo oauth = null;
        for (DriverPropertyInfo i : info) {
            if (i.name.equals("Verbosity")) {
                verbosity = i;
            } else if (i.name.equals("InitiateOAuth")) {
                oauth = i;
            }
        }
        assertEquals("3", verbosity.value);
        assertTrue(verbosity.description.startsWith("The verbosity level"));
        // InitiateOAuth is not given, so its default value is reported.
        assertEquals("OFF", oauth.value);
        assertEquals(Arrays.asList("OFF", "GETANDREFRESH", "REFRESH"), Arrays.asList(oauth.choices));
    }

    @Test
    public void runtimeKeyIsEmptyAsTheLicenceCheckRefuses() throws Exception {
        assertEquals("", BoxDriver.getRTK());
    }

    @Test
    public void statementsFromTheConnectionAreRefusedAsTheBetaHasExpired() throws Exception {
        // A URL with nothing after the prefix still connects.
        Connection conn = DriverManager.getConnection("jdbc:box:");
        String expired = "The beta version of Box Data Provider 2016 used by this application has expired.";
        // Each statement-making method on the connection fails with the expiry text at the start
        // of its message.
        assertTrue(message(() -> conn.createStatement()).startsWith(expired));
        assertTrue(message(() -> conn.prepareStatement("SELECT * FROM Files", Statement.RETURN_GENERATED_KEYS)).startsWith(expired));
        assertTrue(message(() -> conn.prepareCall("EXEC DownloadFile @Id = ?")).startsWith(expired));
        conn.close();
    }

    @Test
    public void wrongStatementKindsAndBadValuesAreRefusedBeforeTheDataSource() throws Exception {
        BoxConnection conn = (BoxConnection) DriverManager.getConnection("jdbc:box:");
        // The factory builds statements on the connection directly, without the expiry check that
        // blocks the connection's own methods.
        BoxJDBCClassFactory factory = new BoxJDBCClassFactory();
        Statement stmt = factory.createStatement(conn);
        // executeUpdate refuses SELECT itself, before any request is made.
        assertEquals("executeUpdate does not accept SELECT statements. Use executeQuery instead.",
                message(() -> stmt.executeUpdate("SELECT * FROM Files")));
        // executeQuery takes UPDATE too: it passes on to the data source, which wants a token
        assertTrue(message(() -> stmt.executeQuery("UPDATE Files SET Name = 'a' WHERE Id = '1'")).startsWith("You must provide the OAuth access token"));
        // Zero is allowed; only negative limits are refused.
        assertEquals("Value out of range: The value must be greater than -1.", message(() -> stmt.setMaxRows(-1)));
        // The misspelled keyword is caught when the statement is prepared, not when it runs.
        assertTrue(message(() -> factory.createPreparedStatement("SELEC * FROM Files", conn)).startsWith("Malformed SQL statement"));
        conn.close();
    }

    @Test
    public void logfileHoldsTheQueriesTracedAtVerbosityFiveOnly() throws Exception {
        // One temporary file is reused for both levels and deleted before each round, so the text
        // checked comes only from that round.
        File log = File.createTempFile("boxlog", ".txt");
        for (String verbosity : new String[]{"1", "5"}) {
            log.delete();
            BoxConnection conn = (BoxConnection) DriverManager.getConnection("jdbc:box:Logfile='" + log + "';Verbosity=" + verbosity);
            // a connection opened later on the same file with another Verbosity changes nothing
            Connection other = DriverManager.getConnection("jdbc:box:Logfile='" + log + "';Verbosity=" + (verbosity.equals("5") ? "1" : "5"));
            PreparedStatement stmt = new BoxJDBCClassFactory().createPreparedStatement("SELECT Name FROM Files WHERE Id = ?", conn);
            stmt.setString(1, "42");
            // The query fails for lack of a token; message swallows that, and the attempt is still
            // traced.
            message(() -> stmt.executeQuery());
            conn.close();
            // At Verbosity=1 the file may never be created, which counts as an empty log.
            String text = log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
            assertEquals(verbosity.equals("5"), text.contains("Execute Query: [SELECT Name FROM Files WHERE Id = ?]"));
            assertEquals(verbosity.equals("5"), text.contains("Close connection"));
            // other is closed only after the log is read, so its close cannot add lines to the
            // text checked.
            other.close();
        }
        log.delete();
    }
}
