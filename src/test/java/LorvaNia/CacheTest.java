package LorvaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cdata.jdbc.box.BoxJDBCClassFactory;

/**
 * The cache settings through DriverManager and, behind the beta-expiry check, BoxJDBCClassFactory,
 * against a Box stand-in of its own (stubs/box_server.py); then the rules of CachedStatements. The
 * PostgreSQL test needs the boxcache database that .ci/run makes on 127.0.0.1.
 */
public class CacheTest {

    private static final String PG = "jdbc:postgresql://127.0.0.1:5432/boxcache?user=boxcache&password=boxcache";
    private static BoxStandIn box;
    private static String host;
    private static File dir;

    @BeforeClass
    public static void startBox() throws Exception {
        box = new BoxStandIn();
        host = box.host;
        dir = Files.createTempDirectory("boxcache").toFile();
    }

    @AfterClass
    public static void stopBox() {
        box.stop();
    }

    private static Connection connect(String settings) throws Exception {
        Properties props = new Properties();
        props.setProperty("OAuthAccessToken", "stub-token-ada");
        return DriverManager.getConnection("jdbc:box:" + settings, props);
    }

    /** The values of the first column, in order. */
    private static List<String> column(Connection conn, String sql, Object... params) throws Exception {
        PreparedStatement stmt = conn instanceof ConnectionContext
                ? new BoxJDBCClassFactory().createPreparedStatement(sql, (ConnectionContext) conn) : conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
        List<String> values = new ArrayList<String>();
        ResultSet rs = stmt.executeQuery();
        while (rs.next()) {
            values.add(rs.getString(1));
        }
        stmt.close();
        return values;
    }

    /** A call straight to the stand-in ("changed on Box"); the reply's body. */
    private static String boxCall(String method, String path, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(host + "/2.0/" + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("Authorization", "Bearer stub-token-ada");
        http.setRequestProperty("Content-Type", "application/json");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    private static String newGroup(String name) throws Exception {
        String reply = boxCall("POST", "groups", "{\"name\":\"" + name + "\"}");
        return reply.replaceAll("(?s).*\"id\":\\s*\"(\\d+)\".*", "$1");
    }

    private interface Job {
        void run() throws Exception;
    }

    private static String error(Job job) {
        try {
            job.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no exception");
        return null;
    }

    @Test
    public void queryCacheAnswersTheSameQueryFromMemoryUntilItsTimeIsOut() throws Exception {
        String id = newGroup("QC one");
        Connection conn = connect("QueryCache=1");
        String sql = "SELECT Name FROM Groups WHERE Id = ?";
        assertEquals(Arrays.asList("QC one"), column(conn, sql, id));
        boxCall("PUT", "groups/" + id, "{\"name\":\"QC two\"}");
        assertEquals(Arrays.asList("QC one"), column(conn, sql, id));
        Thread.sleep(1100);
        assertEquals(Arrays.asList("QC two"), column(conn, sql, id));
        conn.close();
    }

    @Test
    public void autoCacheKeepsTheSelectedRowsInTheFileDatabaseUpdatedAndLessTheDeletedOnes() throws Exception {
        String file = new File(dir, "auto").getPath();
        String id = newGroup("Auto one");
        Connection conn = connect("AutoCache=true;CacheLocation=" + file);
        column(conn, "SELECT * FROM Groups");
        Connection h2 = DriverManager.getConnection("jdbc:h2:file:" + file);
        String cached = "SELECT \"Name\" FROM \"Groups\" WHERE \"Id\" = ?";
        assertEquals(Arrays.asList("Auto one"), column(h2, cached, id));
        assertTrue(column(h2, "SELECT \"Name\" FROM \"Groups\"").containsAll(Arrays.asList("Engineering", "Sales")));

        boxCall("PUT", "groups/" + id, "{\"name\":\"Auto two\"}");
        column(conn, "SELECT * FROM Groups");
        assertEquals(Arrays.asList("Auto two"), column(h2, cached, id));

        PreparedStatement delete = new BoxJDBCClassFactory().createPreparedStatement("DELETE FROM Groups WHERE Id = ?", (ConnectionContext) conn);
        delete.setString(1, id);
        delete.executeUpdate();
        assertEquals(Arrays.asList(), column(h2, cached, id));
        h2.close();
        conn.close();
    }

    @Test
    public void autoCacheWritesToTheDatabaseOfCacheConnectionWithItsCacheDriver() throws Exception {
        Connection pg = DriverManager.getConnection(PG);
        pg.createStatement().execute("DROP TABLE IF EXISTS \"Users\"");
        Properties props = new Properties();
        props.setProperty("CacheConnection", PG);
        props.setProperty("CacheDriver", "org.postgresql.Driver");
        Connection conn = DriverManager.getConnection("jdbc:box:AutoCache=true;OAuthAccessToken=stub-token-ada", props);
        column(conn, "SELECT Name FROM Users WHERE Id = '11'");
        assertEquals(Arrays.asList("ada@example.com|true"), column(pg, "SELECT \"Login\" || '|' || \"Is_Sync_Enabled\" FROM \"Users\""));
        pg.close();
        conn.close();

        props.setProperty("CacheDriver", "com.google.cloud.sql.Driver");
        Connection cloud = DriverManager.getConnection("jdbc:box:AutoCache=true;OAuthAccessToken=stub-token-ada", props);
        assertEquals("The JDBC driver class [com.google.cloud.sql.Driver] of the cache database was not found; put its jar on the class path.",
                error(() -> column(cloud, "SELECT * FROM Users")));
        cloud.close();
    }

    @Test
    public void offlineAnswersFromTheCacheDatabaseWithBoxStopped() throws Exception {
        String file = new File(dir, "offline").getPath();
        Connection online = connect("AutoCache=true;CacheLocation=" + file);
        column(online, "SELECT * FROM Groups");
        column(online, "SELECT * FROM Users");
        column(online, "SELECT * FROM Tasks WHERE Item_ID = '203'");
        online.close();

        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty(HttpRequest.HOST_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            Connection conn = connect("Offline=true;CacheLocation=" + file);
            assertEquals(Arrays.asList("Sales"), column(conn, "SELECT Name FROM Groups WHERE Id = '302'"));
            // the columns hold their text: a boolean's, and Users' Job_Title
            assertEquals(Arrays.asList("true"), column(conn, "SELECT Is_Sync_Enabled FROM Users WHERE Job_Title = 'Administrator'"));
            assertEquals(Arrays.asList("false"), column(conn, "SELECT Is_Completed FROM Tasks"));
            assertEquals("The table [Comments] is not in the cache database: it is cached by a SELECT with AutoCache=true.",
                    error(() -> column(conn, "SELECT * FROM Comments")));
            assertEquals("Offline=true: nothing is sent to Box; only SELECTs of cached tables are answered.", error(() ->
                    new BoxJDBCClassFactory().createStatement((ConnectionContext) conn).executeUpdate("DELETE FROM Groups WHERE Id = '302'")));
            conn.close();
        } finally {
            System.setProperty(HttpRequest.HOST_PROPERTY, host);
        }
    }

    @Test
    public void cacheMetadataKeepsTheColumnsInTheCacheDatabaseAndReadsThemThere() throws Exception {
        String file = new File(dir, "meta").getPath();
        String url = "CacheMetadata=true;CacheLocation=" + file;
        Connection conn = connect(url);
        assertEquals("Id", column(conn.getMetaData().getColumns(null, null, "Groups", null), 4).get(0));
        conn.close();

        Connection h2 = DriverManager.getConnection("jdbc:h2:file:" + file);
        assertEquals(Arrays.asList("Id", "Name"),
                column(h2, "SELECT \"ColumnName\" FROM \"sys_cachecolumns\" WHERE \"TableName\" = 'Groups' AND \"Ordinal\" < 2 ORDER BY \"Ordinal\""));
        h2.createStatement().execute("DELETE FROM \"sys_cachecolumns\" WHERE \"ColumnName\" <> 'Name'");
        h2.close();

        conn = connect(url);
        assertEquals(Arrays.asList("Name"), column(conn.getMetaData().getColumns(null, null, "Groups", null), 4));
        conn.close();
    }

    private static List<String> column(ResultSet rs, int index) throws Exception {
        List<String> values = new ArrayList<String>();
        while (rs.next()) {
            values.add(rs.getString(index));
        }
        return values;
    }

    // ---- the rules of CachedStatements, on an H2 database in memory ----

    private static CachedTable table(String name, boolean keyless) throws Exception {
        ProviderConnectionImpl conn = new ProviderConnectionImpl("rules");
        conn.setProperty("CacheConnection", "jdbc:h2:mem:rules;DB_CLOSE_DELAY=-1");
        conn.setProperty("CacheDriver", "org.h2.Driver");
        EntityInstance entity = new EntityInstance();
        return new CachedTable(new SqlSession(conn), name, keyless ? new KeylessEntity(entity) : entity);
    }

    private static Column[] columns(String... names) {
        Column[] columns = new Column[names.length];
        for (int i = 0; i < names.length; i++) {
            columns[i] = new Column(names[i].replace("*", ""), Types.VARCHAR, 50);
            columns[i].setKey(names[i].endsWith("*"));
        }
        return columns;
    }

    private static QueryResult row(Column[] columns, Object... values) throws Exception {
        QueryResult rs = new EntityQueryResult(null, columns, java.util.Collections.singletonList(values));
        rs.next();
        return rs;
    }

    private static List<Object> values(List<TypedValue> rows) {
        List<Object> values = new ArrayList<Object>();
        for (TypedValue v : rows) {
            values.add(v.getValue());
        }
        return values;
    }

    @Test
    public void theSelectLooksUpByTheKeyColumnsAndAKeylessTableHasNone() throws Exception {
        Column[] cols = columns("Name", "Id*", "Region*");
        CachedTable t = table("Lookup", false);
        t.store(cols, rows(cols));
        CachedStatements keyed = new CachedStatements(t);
        keyed.prepareSelect(row(cols, "Ann", "7", "EU"));
        assertEquals("SELECT * FROM \"Lookup\" WHERE \"Id\"=? AND \"Region\"=?", keyed.getSelectSql());
        assertEquals(Arrays.asList("7", "EU"), values(keyed.getParameters()));

        assertNull(new CachedStatements(table("Lookup", true)).prepareSelect(row(cols, "Ann", "7", "EU")));
        t.getSession().close();
    }

    @Test
    public void aKnownKeyIsUpdatedAndANewOneInsertedAndAllKeyRowsOnlyReselect() throws Exception {
        Column[] cols = columns("Id*", "Name");
        CachedTable t = table("People", false);
        t.store(cols, rows(cols, "1", "Ann", "2", "Bob"));
        t.store(cols, rows(cols, "2", "Bea", "3", "Cy"));
        assertEquals(Arrays.asList("1 Ann", "2 Bea", "3 Cy"),
                column(t.getSession().getConnection(), "SELECT \"Id\" || ' ' || \"Name\" FROM \"People\" ORDER BY \"Id\""));

        CachedStatements allKeys = new CachedStatements(t);
        allKeys.prepareUpdate(row(columns("Id*"), "1"));
        assertTrue(allKeys.needsReselect());
        assertEquals("SELECT * FROM \"People\" WHERE \"Id\" = ?", allKeys.getUpdateSql());
        t.getSession().close();
    }

    private static List<JsonObject> rows(Column[] cols, String... values) throws Exception {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        for (int i = 0; i < values.length; i += cols.length) {
            JsonObject row = RowFactory.createRow();
            for (int j = 0; j < cols.length; j++) {
                row.setString(cols[j].getName(), values[i + j]);
            }
            rows.add(row);
        }
        return rows;
    }

    @Test
    public void deleteMatchesTheKeyOrEveryColumnOfAKeylessTable() throws Exception {
        Column[] cols = columns("Id*", "Name");
        CachedTable t = table("Gone", false);
        t.store(cols, rows(cols));
        CachedStatements keyed = new CachedStatements(t);
        keyed.prepareDelete(row(cols, "1", "Ann"));
        assertEquals("DELETE FROM \"Gone\" WHERE \"Id\" = ?", keyed.getDeleteSql());
        assertEquals(Arrays.asList("1"), values(keyed.getParameters()));

        CachedStatements keyless = new CachedStatements(table("Gone", true));
        keyless.prepareDelete(row(cols, "2", "Ann"));
        assertEquals("DELETE FROM \"Gone\" WHERE \"Id\" = ? AND \"Name\" = ?", keyless.getDeleteSql());
        assertEquals(Arrays.asList("2", "Ann"), values(keyless.getParameters()));

        assertEquals("Primary keys are required to update cached rows.",
                error(() -> new CachedStatements(t).prepareDelete(row(columns("Name"), "Ann"))));
        t.getSession().close();
    }

    @Test
    public void namesAreQuotedWithTheirQuotesDoubled() throws Exception {
        Column[] cols = columns("I\"d*", "Na me");
        CachedTable t = table("Odd\"Table", false);
        t.store(cols, rows(cols, "1", "Ann"));
        CachedStatements st = new CachedStatements(t);
        st.prepareInsert(row(cols, "2", "Bob"));
        assertEquals("INSERT INTO \"Odd\"\"Table\" (\"I\"\"d\", \"Na me\") VALUES (?, ?)", st.getInsertSql());
        assertEquals(Arrays.asList("Ann"), column(t.getSession().getConnection(), "SELECT \"Na me\" FROM \"Odd\"\"Table\""));
        st.close();
        t.getSession().close();
    }
}
