/*
 * Queries, changes and describes the Box tables through statements from BoxJDBCClassFactory, on
 * connections opened with a fixed access token plus each test's settings. rows flattens a result
 * set into "a|b|c" strings, so a whole result compares as one list string. error returns the
 * message of an expected failure, sending SELECT to executeQuery and anything else to
 * executeUpdate. Tests rely on the seeded ids (folders 101 and 102, files 201 to 205, groups 301
 * and 302). Those that move file 201 put it back under parent '0' so later tests find it where
 * they expect.
 */
package cdata.jdbc.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import LorvaNia.BoxStandIn;
import LorvaNia.RsbScriptCatalog;
import LorvaNia.UserFunction;

/**
 * The Box tables as a program uses them, through DriverManager and BoxJDBCClassFactory, against
 * the Box stand-in (stubs/box_server.py) that .ci/run starts on port 8765, or at the box.host
 * system property when that is given.
 */
public class BoxTablesTest {

    private static final String TOKEN = "stub-token-ada";

    @BeforeClass
    public static void pointAtStandIn() {
        BoxStandIn.useShared();
    }

    private static BoxConnection connect(String settings) throws SQLException {
        // Settings follow the token; an empty string leaves a trailing ";", which is accepted.
        return (BoxConnection) DriverManager.getConnection("jdbc:box:OAuthAccessToken=" + TOKEN + ";" + settings);
    }

    private static Statement statement(String settings) throws SQLException {
        // Each call opens a new connection, so every statement can carry different settings.
        return new BoxJDBCClassFactory().createStatement(connect(settings));
    }

    /** The rows, each its columns' values as text joined by "|". */
    private static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            // A SQL NULL becomes the text "null" through append; a row with Name plan.txt and Size
            // 30 gives "plan.txt|30".
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                row.append(i == 1 ? "" : "|").append(rs.getString(i));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private static List<String> rows(Statement st, String sql) throws SQLException {
        return rows(st.executeQuery(sql));
    }

    private static String error(Statement st, String sql) {
        try {
            // Only an upper-case SELECT at the very start goes to executeQuery, because
            // executeUpdate refuses SELECT.
            if (sql.startsWith("SELECT")) {
                st.executeQuery(sql);
            } else {
                st.executeUpdate(sql);
            }
        } catch (SQLException e) {
            return e.getMessage();
        }
        fail("no error: " + sql);
        return null;
    }

    @Test
    public void selectsEveryTableWithTheColumnsItsScriptDeclares() throws Exception {
        Statement st = statement("");
        // File 204 is shared first, so SharedItems has a link to look up.
        ResultSet shared = st.executeQuery("EXEC ShareAnItem Item_ID = '204', Access = 'open'");
        assertTrue(shared.next());
        String link = shared.getString("Url");
        // Each entry gives the FROM clause with any filter its table needs, the column to read,
        // and the value expected in the first row.
        String[][] queries = {
                {"Collaborations WHERE FolderId = '101'", "ID", "501"},
                {"Comments WHERE FileID = '201'", "Id", "601"},
                {"Files WHERE Parent_Id = '101'", "Id", "202"},
                {"Folders", "Id", "101"},
                {"Groups", "Id", "301"},
                {"Memberships WHERE Group_Id = '301'", "Id", "401"},
                {"SharedItems WHERE SharedLink = '" + link + "'", "Name", "q1.txt"},
                {"TaskAssignments WHERE Task_Id = '701'", "Id", "801"},
                {"Tasks WHERE Item_ID = '203'", "ID", "701"},
                {"TrashedItems WHERE Id = '205'", "Name", "old-notes.txt"},
                {"UserEvents", "Event_Id", "e-1"},
                {"Users", "Id", "11"}};
        for (String[] q : queries) {
            ResultSet rs = st.executeQuery("SELECT * FROM " + q[0]);
            assertTrue(q[0], rs.next());
            assertEquals(q[0], q[2], rs.getString(q[1]));
        }

        ResultSet rs = st.executeQuery("SELECT Name, Created_By_Login, Size, Created_At FROM Files WHERE Id = '203'");
        ResultSetMetaData md = rs.getMetaData();
        // Size is typed INTEGER and Created_At TIMESTAMP; getString on the timestamp uses
        // Timestamp.toString, hence the trailing ".0".
        assertEquals(Types.INTEGER, md.getColumnType(3));
        assertEquals(Types.TIMESTAMP, md.getColumnType(4));
        assertEquals("[budget.csv|ben@example.com|38|2024-04-01 10:00:00.0]", rows(rs).toString());
        // a job title is text
        assertEquals(Types.VARCHAR, st.executeQuery("SELECT Job_Title FROM Users").getMetaData().getColumnType(1));
    }

    @Test
    public void whereCriteriaGoToBoxAndTheRestAreTestedOnTheRows() throws Exception {
        Statement st = statement("");
        // a search with a size range; the parent and name tests are made on the rows
        assertEquals("[budget.csv]", rows(st, "SELECT Name FROM Files WHERE SearchTerms = 't' AND Size > 29 AND Size <= 100 AND Parent_Id = '101' AND Name <> 'plan.txt'").toString());
        // FileExtension alone is refused; it needs SearchTerms as well.
        assertEquals("When specifying the FileExtension you should also specify a search term.", error(st, "SELECT * FROM Files WHERE FileExtension = 'dat'"));
        // Both bounds on Created_At apply, keeping only events between them.
        assertEquals("[e-2, e-3]", rows(st, "SELECT Event_Id FROM UserEvents WHERE Created_At > '2024-03-01' AND Created_At < '2024-05-01'").toString());
        // The parenthesised OR is tested on the rows: plan.txt matches by name and budget.csv by
        // Size 38 > 35, in the order the rows came back.
        assertEquals("[plan.txt, budget.csv]", rows(st, "SELECT Name FROM Files WHERE Parent_Id = '101' AND (Name = 'plan.txt' OR Size > 35)").toString());
        // the search of the trash finds the trashed file, not the folder whose description has "old"
        assertEquals("[old-notes.txt]", rows(st, "SELECT Name FROM TrashedItems WHERE SearchTerms = 'old'").toString());
        // LIMIT 1 keeps only the first user.
        assertEquals("[11]", rows(st, "SELECT Id FROM Users LIMIT 1").toString());
        // only = fills a key in the path: a range on a key is tested on the rows
        assertEquals("[12, 13]", rows(st, "SELECT Id FROM Users WHERE Id > '11'").toString());
        assertEquals("[]", rows(st, "SELECT Id FROM Files WHERE Parent_Id > '100'").toString());
    }

    @Test
    public void batchInsertsReadBackOverMoreThanOnePage() throws Exception {
        BoxConnection conn = connect("");
        Statement st = new BoxJDBCClassFactory().createStatement(conn);
        // The name is unique for each run, under folder 102; the new folder becomes the parent of
        // the batch below.
        assertEquals(1, st.executeUpdate("INSERT INTO Folders (Name, Parent_Id) VALUES ('paging-" + System.nanoTime() + "', '102')"));
        // The generated keys hold the new folder's Id.
        ResultSet keys = st.getGeneratedKeys();
        assertTrue(keys.next());
        String parent = keys.getString("Id");

        PreparedStatement ps = new BoxJDBCClassFactory().createPreparedStatement("INSERT INTO Folders (Name, Parent_Id) VALUES (?, ?)", conn);
        // 201 children, enough to spread the folder's listing over more than one page.
        for (int i = 0; i < 201; i++) {
            ps.setString(1, "f" + i);
            ps.setString(2, parent);
            ps.addBatch();
        }
        // One count per batched row, each of them 1.
        int[] counts = ps.executeBatch();
        assertEquals(201, counts.length);
        assertEquals(1, counts[200]);

        // COUNT(*) must see the rows of every page, not only the first.
        assertEquals("[201]", rows(st, "SELECT COUNT(*) FROM Folders WHERE Parent_Id = '" + parent + "'").toString());
        // Files leaves out the folders of the first pages and reads on to the file after them
        st.executeUpdate("UPDATE Files SET Parent_Id = '" + parent + "' WHERE Id = '201'");
        assertEquals("[readme.txt]", rows(st, "SELECT Name FROM Files WHERE Parent_Id = '" + parent + "'").toString());
        // Puts file 201 back under its seeded parent for other tests.
        st.executeUpdate("UPDATE Files SET Parent_Id = '0' WHERE Id = '201'");
    }

    @Test
    public void insertUpdateAndDeleteWithPreparedValues() throws Exception {
        BoxConnection conn = connect("");
        // nanoTime makes the group name unique for each run.
        PreparedStatement insert = new BoxJDBCClassFactory().createPreparedStatement("INSERT INTO Groups (Name, Description) VALUES (?, ?)", conn);
        insert.setString(1, "group-" + System.nanoTime());
        insert.setString(2, "first");
        assertEquals(1, insert.executeUpdate());
        ResultSet keys = insert.getGeneratedKeys();
        assertTrue(keys.next());
        String id = keys.getString("Id");

        PreparedStatement update = new BoxJDBCClassFactory().createPreparedStatement("UPDATE Groups SET Description = ? WHERE Id = ?", conn);
        update.setString(1, "second");
        update.setString(2, id);
        assertEquals(1, update.executeUpdate());
        Statement st = new BoxJDBCClassFactory().createStatement(conn);
        assertEquals("[second]", rows(st, "SELECT Description FROM Groups WHERE Id = '" + id + "'").toString());
        // a row changes only when the whole WHERE matches it
        assertEquals(0, st.executeUpdate("UPDATE Groups SET Description = 'third' WHERE Id = '" + id + "' AND Name = 'Nobody'"));
        assertEquals(0, st.executeUpdate("DELETE FROM Groups WHERE Id = '" + id + "' AND Name = 'Nobody'"));
        assertEquals("[second]", rows(st, "SELECT Description FROM Groups WHERE Id = '" + id + "'").toString());
        // nested values go where Box reads them: the file moves, the folder's upload email access is set
        assertEquals(1, st.executeUpdate("UPDATE Files SET Parent_Id = '102' WHERE Id = '201'"));
        assertEquals("[102]", rows(st, "SELECT Parent_Id FROM Files WHERE Id = '201'").toString());
        // Puts file 201 back under its seeded parent.
        st.executeUpdate("UPDATE Files SET Parent_Id = '0' WHERE Id = '201'");
        st.executeUpdate("UPDATE Folders SET Folder_Upload_Email_Access = 'open' WHERE Id = '102'");
        assertEquals("[open]", rows(st, "SELECT Folder_Upload_Email_Access FROM Folders WHERE Id = '102'").toString());

        // execute returns false for a DELETE, and the row count is read with getUpdateCount.
        assertFalse(st.execute("DELETE FROM Groups WHERE Id = '" + id + "' AND Description = 'second'"));
        assertEquals(1, st.getUpdateCount());
        // Once deleted, the group is not an empty result: Box's not-found error reaches the
        // caller.
        assertEquals("Invalid value '" + id + "'. 'group' with value '" + id + "' not found", error(st, "SELECT Name FROM Groups WHERE Id = '" + id + "'"));
        // Files takes UPDATE but refuses INSERT.
        assertEquals("The table Files does not support the INSERT statement.", error(st, "INSERT INTO Files (Name) VALUES ('x')"));
    }

    @Test
    public void readonlyRefusesWrites() throws Exception {
        Statement st = statement("Readonly=true");
        // The message names the setting that blocks the write, while reads still return both
        // groups.
        assertTrue(error(st, "DELETE FROM Groups WHERE Id = '301'").contains("Readonly=true"));
        assertEquals(2, rows(st, "SELECT Id FROM Groups WHERE Id = '301' OR Id = '302'").size());
    }

    @Test
    public void boxErrorsAndAMissingTokenReachTheCaller() throws Exception {
        // An UPDATE whose WHERE gives no Id fails, and the message is passed on as is.
        assertEquals("Column id is required", error(statement(""), "UPDATE Groups SET Description = 'x' WHERE Name = 'Sales'"));
        assertEquals("Invalid value 'nope'. 'shared_link' not found", error(statement(""), "SELECT * FROM SharedItems WHERE SharedLink = 'nope'"));
        // a reply that mentions "internal" is an error too, not an empty result
        assertTrue(error(statement(""), "SELECT * FROM SharedItems WHERE SharedLink = 'internal'").contains("'shared_link' not found"));
        // Without a token, the query fails with the driver's message rather than a call to Box.
        Statement noToken = new BoxJDBCClassFactory().createStatement((BoxConnection) DriverManager.getConnection("jdbc:box:Timeout=5"));
        assertEquals("You must provide the OAuth access token. Refer to the help documentation to obtain the access token.", error(noToken, "SELECT * FROM Users"));
    }

    @Test
    public void enhancedSqlRunsExpressionsAndAggregatesOverTheRowsInMemory() throws Exception {
        // Registered on the class, so SHOUT is also known to the connection opened later with
        // SupportEnhancedSQL=false; the lower-case call "shout" shows names match regardless of
        // case.
        BoxConnection.registerFunction(new UserFunction() {
            public String getName() {
                return "SHOUT";
            }

            public Object evaluate(Object[] args) {
                return args[0].toString().toUpperCase() + "!";
            }
        });
        Statement st = statement("");
        // plan.txt has Size 30, giving 60.0 and 30.0; budget.csv has 38, giving 76.0 and 38.0.
        assertEquals("[PLAN.TXT!|60.0|2024|30.0, BUDGET.CSV!|76.0|2024|38.0]",
                rows(st, "SELECT shout(Name), Size * 2, FORMAT(Created_At, 'yyyy'), FORMAT(Size, '0.0') FROM Files WHERE Parent_Id = '101'").toString());
        // COUNT is 2, SUM is 30 + 38 = 68, and MAX(Name) is plan.txt because p sorts after b.
        assertEquals("[2|68|plan.txt]", rows(st, "SELECT COUNT(*), SUM(Size), MAX(Name) FROM Files WHERE Parent_Id = '101'").toString());

        // With enhanced SQL off, the scalar user function still runs but aggregates are refused.
        Statement plain = statement("SupportEnhancedSQL=false");
        assertEquals("[PLAN.TXT!]", rows(plain, "SELECT SHOUT(Name) FROM Files WHERE Id = '202'").toString());
        assertEquals("Aggregate functions need SupportEnhancedSQL=true.", error(plain, "SELECT COUNT(*) FROM Files WHERE Parent_Id = '101'"));
    }

    @Test
    public void systemTablesAndMetadataComeFromTheScripts() throws Exception {
        // Tables=Files,Users limits which tables are listed.
        BoxConnection conn = connect("Tables=Files,Users");
        Statement st = new BoxJDBCClassFactory().createStatement(conn);
        assertEquals("[Files, Users]", rows(st, "SELECT TableName FROM Sys_Tables").toString());
        // LIMIT 2 gives the first two Users columns in declared order.
        assertEquals("[Id|true, Login|false]", rows(st, "SELECT ColumnName, IsKey FROM Sys_TableColumns WHERE TableName = 'Users' LIMIT 2").toString());
        assertEquals(0, rows(st, "SELECT * FROM Sys_Connect").size());
        // Sys_Data reads a Groups row even though Groups is not in the Tables list.
        assertEquals("[Engineering]", rows(st, "SELECT Name FROM Sys_Data WHERE Table = 'Groups' AND Id = '301'").toString());

        DatabaseMetaData md = new BoxJDBCClassFactory().createDatabaseMetaData(conn);
        assertEquals("[Files, Users]", column(md.getTables(null, null, "%", null), "TABLE_NAME").toString());
        ResultSet columns = md.getColumns(null, null, "Files", "Parent_Id");
        assertTrue(columns.next());
        assertEquals(Types.VARCHAR, columns.getInt("DATA_TYPE"));
        assertFalse(columns.next());
        // FileExtension is hidden from the column list unless PseudoColumns=true.
        assertFalse(md.getColumns(null, null, "Files", "FileExtension").next());
        DatabaseMetaData pseudo = new BoxJDBCClassFactory().createDatabaseMetaData(connect("PseudoColumns=true"));
        assertTrue(pseudo.getColumns(null, null, "Files", "FileExtension").next());
        // Even with PseudoColumns=true, Rows@Next is not listed.
        assertFalse(pseudo.getColumns(null, null, "Files", "Rows@Next").next());
        // a comment takes a plain or a tagged message: neither is required
        assertEquals("[YES, YES]", column(pseudo.getColumns(null, null, "Comments", "%Message"), "IS_NULLABLE").toString());

        // Succeeds with the valid token; a wrong token with ConnectOnOpen=true fails at connect
        // time instead.
        conn.testConnection();
        try {
            DriverManager.getConnection("jdbc:box:OAuthAccessToken=wrong;ConnectOnOpen=true");
            fail();
        } catch (SQLException e) {
            assertEquals("Unauthorized", e.getMessage());
        }
    }

    @Test
    public void locationReadsTheScriptsFromAFolder() throws Exception {
        File dir = Files.createTempDirectory("rsd").toFile();
        // Copies the driver's own Users script and changes one attribute, so the Name output is
        // renamed Full_Name and read from the name field.
        String users = RsbScriptCatalog.forBox().getScript("Users.rsd").replace("other:outputname=\"Name\"", "other:outputname=\"Full_Name\" other:xpath=\"name\"");
        // The leading byte order mark shows that scripts read from a folder may start with one.
        Files.write(new File(dir, "Users.rsd").toPath(), ("\uFEFF" + users).getBytes(StandardCharsets.UTF_8));
        // the Sys_ tables come from the driver's own scripts: ConnectOnOpen runs Sys_Connect
        Statement st = statement("Location=" + dir.getPath() + ";ConnectOnOpen=true");
        // The folder holds only Users.rsd, so Sys_Tables lists only Users.
        assertEquals("[Users]", rows(st, "SELECT TableName FROM Sys_Tables").toString());
        assertEquals("[Ada Admin]", rows(st, "SELECT Full_Name FROM Users WHERE Id = '11'").toString());
        // Files is not in the folder, so it is unknown on this connection.
        assertEquals("The table [Files] was not found.", error(st, "SELECT * FROM Files"));
    }

    /**
     * Collects one column's values in row order.
     */
    private static List<String> column(ResultSet rs, String name) throws SQLException {
        List<String> values = new ArrayList<String>();
        while (rs.next()) {
            values.add(rs.getString(name));
        }
        return values;
    }
}
