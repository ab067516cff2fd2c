/*
 * Drives the JDBC statement classes from BoxJDBCClassFactory over a BoxConnection whose
 * ConnectionImpl gets a DataDriver made with java.lang.reflect.Proxy. The proxy records each
 * method name in calls and each command given to executeQuery in commands. It answers executeQuery
 * with the answer field and throws ApiException for a DELETE. Each test sets answer, executes,
 * then checks what reached the driver and what the JDBC side gives back.
 */
package LorvaNia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import cdata.jdbc.box.BoxConnection;
import cdata.jdbc.box.BoxJDBCClassFactory;

/**
 * The statement path from the JDBC classes to the connection's DataDriver and back, with a
 * DataDriver that records what reaches it and answers from a list.
 */
public class StatementJoinTest {

    /**
     * Method names of every driver call, in order.
     */
    private final List<String> calls = new ArrayList<String>();
    private final List<SqlCommand> commands = new ArrayList<SqlCommand>();
    /**
     * Set by each test before it executes; the driver returns it from executeQuery.
     */
    private QueryResult answer;
    private BoxConnection conn;
    private final BoxJDBCClassFactory factory = new BoxJDBCClassFactory();

    @Before
    public void open() throws Exception {
        final DataDriver driver = (DataDriver) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DataDriver.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    // Methods other than executeQuery only record their name and return null.
                    if (method.getName().equals("executeQuery")) {
                        SqlCommand command = (SqlCommand) args[0];
                        commands.add(command);
                        // A DELETE always fails here, which the batch test uses to get a failed
                        // entry.
                        if (command.getParsedSql().getDelete() != null) {
                            throw new ApiException("404", "Not found.");
                        }
                        return answer;
                    }
                    return null;
                });
        // Only createDataDriver is overridden, so the connection runs its own code over the
        // recording driver; open is called before the connection is wrapped.
        ConnectionImpl impl = new ConnectionImpl("test") {
            @Override
            protected DataDriver createDataDriver() {
                return driver;
            }
        };
        impl.open();
        conn = new BoxConnection(impl);
    }

    private static Column column(String name, int type) {
        return new Column(name, type, 100);
    }

    @Test
    public void boundValuesReachTheDriverAndItsRowsComeBackAsResultSet() throws Exception {
        List<Object[]> rows = new ArrayList<Object[]>();
        // The driver gives every value as a string or null, and the result set converts each one
        // on read.
        rows.add(new Object[]{"report.pdf", "2048", "2016-05-12T10:20:30Z", null});
        answer = new EntityQueryResult(null, new Column[]{column("Name", Types.VARCHAR), column("Size", Types.INTEGER),
                column("CreatedAt", Types.TIMESTAMP), column("Description", Types.VARCHAR)}, rows);

        PreparedStatement stmt = factory.createPreparedStatement("SELECT Name, Size FROM Files WHERE Id = ?", conn);
        stmt.setString(1, "42' OR '1'='1");
        ResultSet rs = stmt.executeQuery();

        SqlCommand sent = commands.get(0);
        assertEquals("Files", sent.getParsedSql().getSelect().getTableName());
        // The quoted text reaches the driver as the bound value, unchanged.
        assertEquals("42' OR '1'='1", sent.getParameters().get(0).getValue());
        assertTrue(rs.next());
        // Column labels match regardless of case. The answer's four columns, not the two-item
        // select list, make up the row, so index 4 is Description.
        assertEquals("report.pdf", rs.getString("name"));
        assertEquals(2048, rs.getInt(2));
        assertEquals(new BigDecimal("2048"), rs.getBigDecimal("Size"));
        // The ISO text ending in Z is read as that instant.
        assertEquals(Timestamp.from(java.time.Instant.parse("2016-05-12T10:20:30Z")), rs.getTimestamp("CreatedAt"));
        assertEquals(null, rs.getString(4));
        // A null value gives null and sets wasNull.
        assertTrue(rs.wasNull());
        // The type comes from the Column, not from the string value.
        assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(2));
        assertFalse(rs.next());
        assertEquals(stmt, rs.getStatement());
    }

    @Test
    public void unconvertibleValueIsRefused() throws Exception {
        List<Object[]> rows = new ArrayList<Object[]>();
        rows.add(new Object[]{"large"});
        answer = new EntityQueryResult(null, new Column[]{column("Size", Types.VARCHAR)}, rows);
        ResultSet rs = factory.createStatement(conn).executeQuery("SELECT Size FROM Files");
        rs.next();
        try {
            rs.getInt(1);
            fail();
        } catch (java.sql.SQLException e) {
            // The message names the value and the target type.
            assertEquals("Cannot convert the value [large] to INTEGER.", e.getMessage());
        }
    }

    @Test
    public void batchRunsEveryEntryAndReportsTheFailedOnes() throws Exception {
        // Each entry that runs gets an update count of 1.
        answer = new EmptyResult(1);
        Statement stmt = factory.createStatement(conn);
        stmt.addBatch("UPDATE Files SET Name = 'a' WHERE Id = '1'");
        stmt.addBatch("DELETE FROM Files WHERE Id = '2'");
        stmt.addBatch("UPDATE Files SET Name = 'c' WHERE Id = '3'");
        try {
            stmt.executeBatch();
            fail();
        } catch (BatchUpdateException e) {
            assertEquals("Not found.", e.getMessage());
            // The DELETE fails but the third entry still runs. The exception carries the driver's
            // message and the counts of all three entries.
            assertArrayEquals(new int[]{1, Statement.EXECUTE_FAILED, 1}, e.getUpdateCounts());
        }
        // Without the batch mode property the entries run one at a time, with no beginBatch.
        assertFalse(calls.contains("beginBatch"));
    }

    @Test
    public void generalBatchModeSendsTheEntriesBetweenBeginAndEndBatch() throws Exception {
        // The mode is a system property, cleared in finally so the other tests keep the default.
        System.setProperty(ConfigKeys.BatchOperationMode, "General");
        try {
            answer = new EmptyResult(1);
            PreparedStatement stmt = factory.createPreparedStatement("UPDATE Files SET Name = ? WHERE Id = ?", conn);
            for (int i = 1; i <= 2; i++) {
                stmt.setString(1, "name" + i);
                stmt.setInt(2, i);
                stmt.addBatch();
            }
            assertArrayEquals(new int[]{1, 1}, stmt.executeBatch());
            // Only the calls from beginBatch on are compared: the two entries go to executeQuery
            // between beginBatch and endBatch.
            assertEquals(Arrays.asList("beginBatch", "executeQuery", "executeQuery", "endBatch"), calls.subList(calls.indexOf("beginBatch"), calls.size()));
            // setInt leaves an Integer, not a string, in the second entry's second parameter.
            assertEquals(2, commands.get(1).getParameters().get(1).getValue());
        } finally {
            System.clearProperty(ConfigKeys.BatchOperationMode);
        }
    }

    @Test
    public void callGivesOutParametersFromItsResultRow() throws Exception {
        List<Object[]> rows = new ArrayList<Object[]>();
        rows.add(new Object[]{"true", "aGVsbG8="});
        answer = new EntityQueryResult(null, new Column[]{column("Success", Types.VARCHAR), column("FileData", Types.VARCHAR)}, rows);
        CallableStatement call = factory.createCallableStatement("EXEC DownloadFile @Id = ?, @FileData = ?", conn);
        // A parameter can be set by name without the @ written in the statement.
        call.setString("Id", "42");
        call.registerOutParameter(2, Types.VARCHAR);
        call.execute();
        assertEquals("DownloadFile", commands.get(0).getParsedSql().getExec().getTableName());
        // The out value comes from the FileData column of the result row and can be read by index
        // or by the name with @.
        assertEquals("aGVsbG8=", call.getString(2));
        assertEquals("aGVsbG8=", call.getString("@FileData"));
        assertEquals(java.sql.ParameterMetaData.parameterModeOut, call.getParameterMetaData().getParameterMode(2));
    }

    @Test
    public void maxRowsDropsTheRowsPastIt() throws Exception {
        // Two rows come back from the driver; setMaxRows(1) keeps only the first.
        answer = new EntityQueryResult(null, new Column[]{column("Name", Types.VARCHAR)}, Arrays.asList(new Object[]{"a"}, new Object[]{"b"}));
        Statement stmt = factory.createStatement(conn);
        stmt.setMaxRows(1);
        ResultSet rs = stmt.executeQuery("SELECT Name FROM Files");
        assertTrue(rs.next());
        assertFalse(rs.next());
    }
}
