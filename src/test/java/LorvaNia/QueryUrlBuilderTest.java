/*
 * Builds request URLs with QueryUrlBuilder from a parsed statement and the URL columns of a
 * table's script taken from RsbScriptCatalog. It then checks how each table and statement type
 * picks its path, how comparisons fold into range parameters and how repeated conditions are
 * joined. A template table is searched by metadata, and the cache keeps a table on CREATE IF NOT
 * EXISTS and refuses a subquery.
 */
package LorvaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The URLs QueryUrlBuilder makes from a statement and the columns of the table's script, and the
 * in-memory tables of CachedDataConnection.
 */
public class QueryUrlBuilderTest {

    /**
     * The prefix every expected URL starts with.
     */
    private static final String API = "https://api.box.com/2.0/";

    /** The URL for the statement on the table, without its fields parameter. */
    private static String url(String table, String sql) throws Exception {
        BoxDataDriver.BoxScript script = new BoxDataDriver.BoxScript();
        script.parseString(RsbScriptCatalog.forBox().getScript(table + ".rsd"));
        ParsedSql p = ParsedSql.parse(sql);
        // Takes the first of select, insert, update and delete that is not null, so one helper
        // serves every statement type.
        EntityInstance e = p.getSelect() != null ? p.getSelect() : p.getInsert() != null ? p.getInsert() : p.getUpdate() != null ? p.getUpdate() : p.getDelete();
        // The first replaceAll removes the fields parameter with the & after it; the second
        // removes a ? left at the end when no other parameter remains.
        return new QueryUrlBuilder(e, script.urlColumns(), p.getType(), null).build().replaceAll("fields=[^&]*&?", "").replaceAll("\\?$", "");
    }

    @Test
    public void eachTableAndStatementTypeHasItsPath() throws Exception {
        // Id fills the path and is also kept as a query parameter.
        assertEquals(API + "files/201?Id=201", url("Files", "SELECT * FROM Files WHERE Id = '201'"));
        // With no condition the path uses folder 0.
        assertEquals(API + "folders/0/items", url("Folders", "SELECT * FROM Folders"));
        // StreamType gives stream_type and also stays as its own parameter.
        assertEquals(API + "events?stream_type=changes&StreamType=changes", url("UserEvents", "SELECT * FROM UserEvents WHERE StreamType = 'changes'"));
        assertEquals(API + "folders", url("Folders", "INSERT INTO Folders (Name, Parent_Id) VALUES ('a', '0')"));
        assertEquals(API + "groups/5?ID=5", url("Groups", "UPDATE Groups SET Name = 'x' WHERE Id = '5'"));
        assertEquals(API + "files/205/trash?Id=205&Type=file", url("TrashedItems", "DELETE FROM TrashedItems WHERE Type = 'file' AND Id = '205'"));
        try {
            // Without a condition on the id the build fails with this message.
            url("Tasks", "SELECT * FROM Tasks");
            fail();
        } catch (ApiException e) {
            assertEquals("Column id is required", e.getMessage());
        }
    }

    @Test
    public void sizeAndDateComparisonsFoldIntoRanges() throws Exception {
        // %2C is an encoded comma: > 10 becomes the lower bound 11, while <= 100 stays 100.
        assertEquals(API + "folders/1/items?size_range=11%2C100&ParentId=1", url("Files", "SELECT * FROM Files WHERE Size > 10 AND Size <= 100 AND Parent_Id = '1'"));
        assertEquals(API + "folders/1/items?size_range=6%2C7&ParentId=1", url("Files", "SELECT * FROM Files WHERE Size = 7 AND Parent_Id = '1'"));
        // a third condition on the column widens the range too
        assertEquals(API + "folders/1/items?size_range=5%2C100&ParentId=1", url("Files", "SELECT * FROM Files WHERE Size > 10 AND Size >= 5 AND Size <= 100 AND Parent_Id = '1'"));
        // Date bounds are not shifted as sizes are. The space in each literal becomes T, Z is
        // appended, and the colons are encoded as %3A.
        assertEquals(API + "folders/0/items?created_at_range=2024-01-01T10%3A00%3A00Z%2C2024-01-05T15%3A00%3A00Z",
                url("Folders", "SELECT * FROM Folders WHERE Created_At > '2024-01-01 10:00:00' AND Created_At <= '2024-01-05 15:00:00'"));
        // an equal date on UserEvents is the day from that date on
        assertEquals(API + "events?stream_type=all&created_after=1709287200000&created_before=1709373600000",
                url("UserEvents", "SELECT * FROM UserEvents WHERE Created_At = '2024-03-01 10:00:00'"));
        // two bounds under one operator url name are joined as other repeated conditions are
        assertEquals(API + "events?stream_type=all&created_after=1706745600000%2C1709251200000",
                url("UserEvents", "SELECT * FROM UserEvents WHERE Created_At > '2024-03-01' AND Created_At >= '2024-02-01'"));
    }

    @Test
    public void aTemplateTableWithoutAFileIdIsSearchedByItsMetadata() throws Exception {
        BoxDataDriver.BoxScript script = new BoxDataDriver.BoxScript();
        script.parseString(RsbScriptCatalog.forBox().getScript("Groups.rsd"));
        QueryOptions options = new QueryOptions();
        options.setOption("istemplatetable", "true");
        ParsedSql p = ParsedSql.parse("SELECT * FROM Contracts WHERE Name = 'a' AND Description = 'b'");
        // The Groups script only supplies the URL columns. The option makes Contracts be searched
        // by metadata, with the lower-cased table name as template key and each equality as a
        // filter.
        String built = new QueryUrlBuilder(p.getSelect(), script.urlColumns(), p.getType(), options).build();
        // Only the part before the first & is compared.
        assertEquals(API + "search?mdfilters=" + StringUtils.urlEncode("[{\"templateKey\":\"contracts\", \"scope\":\"enterprise\", \"filters\":{\"Name\": \"a\", \"Description\": \"b\"}}]"),
                built.substring(0, built.indexOf('&')));
    }

    /**
     * In both cases the joined values come out in the reverse of their order in the statement, as
     * editor then viewer gives viewer,editor.
     */
    @Test
    public void repeatedConditionsOnAColumnAreJoinedWithoutLosingTheOthers() throws Exception {
        // the path is filled from FolderId, which comes after the two Role conditions
        assertEquals(API + "folders/101/collaborations?FolderId=101&Role=viewer%2Ceditor",
                url("Collaborations", "SELECT * FROM Collaborations WHERE Role = 'editor' AND Role = 'viewer' AND FolderId = '101'"));
        // after two Parent_Id are joined under the extra url name, a third and the input of that
        // url name join them too; the path takes the first Parent_Id alone
        assertEquals(API + "folders/1/items?Ancestor_Folder_Ids=3%2C2%2C1%2C7",
                url("Folders", "SELECT * FROM Folders WHERE AncestorfolderIDs = '7' AND Parent_Id = '1' AND Parent_Id = '2' AND Parent_Id = '3'"));
    }

    private static QueryResult cached(CachedDataConnection cache, String sql) throws Exception {
        // Runs one statement through the cache with an empty binding list and the cache lookup
        // code; the handle wraps the parsed statement.
        return cache.executeCached(new StatementHandle(null, 0, ParsedSql.parse(sql)), new ArrayList<ParameterBinding>(), CachedDataConnection.cacheLookupCode);
    }

    @Test
    public void createIfNotExistsKeepsTheCachedTableAndASubqueryIsRefused() throws Exception {
        CachedDataConnection cache = new CachedDataConnection(null);
        cache.setDatabase(new ProviderConnectionImpl("test"));
        cached(cache, "CREATE TABLE T (Name VARCHAR(20))");
        cached(cache, "INSERT INTO T (Name) VALUES ('a')");
        // T already exists, so IF NOT EXISTS leaves it and its row in place.
        cached(cache, "CREATE TABLE IF NOT EXISTS T (Name VARCHAR(20))");
        QueryResult rows = cached(cache, "SELECT Name FROM T");
        // next moves to the first row before getValue, whose column index counts from 0.
        rows.next();
        assertEquals("a", rows.getValue(0));
        try {
            // A subquery as the right side of a comparison is refused.
            cached(cache, "SELECT Name FROM T WHERE Name = (SELECT Name FROM T)");
            fail();
        } catch (ApiException e) {
            assertEquals("This query expression is not supported.", e.getMessage());
        }
    }
}
