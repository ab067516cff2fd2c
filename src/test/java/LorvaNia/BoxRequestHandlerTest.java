package LorvaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against the Box stand-in (stubs/box_server.py) that .ci/run starts on port 8765, or at the
 * box.host system property when that is given.
 */
public class BoxRequestHandlerTest {

    private static final String API = "https://api.box.com/2.0/";
    private static final String TOKEN = "stub-token-ada";

    @BeforeClass
    public static void pointAtStandIn() {
        if (System.getProperty(HttpRequest.HOST_PROPERTY) == null) {
            System.setProperty(HttpRequest.HOST_PROPERTY, "http://127.0.0.1:8765");
        }
    }

    private static ResponseContext request(String table, String method, String url) {
        ResponseContext response = new ResponseContext();
        response.setParameter("query:table", table);
        response.setParameter("requesttype", method);
        response.setParameter("url", url);
        response.setParameter("accesstoken", TOKEN);
        response.setParameter("repeatElementXpath", "/json/entries");
        return response;
    }

    private static List<String> column(ResponseContext response, String name) throws ApiException {
        List<String> values = new ArrayList<String>();
        for (JsonObject row : response.getResults()) {
            values.add(row.getString(name));
        }
        return values;
    }

    @Test
    public void selectsTheRowsOfTheTablesTypeWithNestedFieldsJoined() throws Exception {
        ResponseContext response = request("Files", "GET", API + "folders/101/items?fields=id,name,type,created_by");
        BoxPager.readAll(response);

        // folder 101 holds the folder Reports and two files; the folder is not a Files row
        assertEquals("[plan.txt, budget.csv]", column(response, "name").toString());
        assertEquals("[11, 12]", column(response, "created_by_id").toString());
        assertNull(response.getNextPage());
    }

    @Test
    public void pagesByOffsetUntilTheTotalCount() throws Exception {
        ResponseContext response = request("Users", "GET", API + "users?fields=id,login&limit=2");
        new BoxRequestHandler().handleRequest(response);
        assertEquals(API + "users?fields=id,login&limit=2&offset=2|2", response.getNextPage());

        BoxPager.readAll(response);
        List<String> ids = column(response, "id");
        assertTrue(ids.size() >= 3);
        assertEquals(ids.size(), new HashSet<String>(ids).size());
    }

    @Test
    public void pagesByStreamPositionUntilAnEmptyChunk() throws Exception {
        ResponseContext paged = request("UserEvents", "GET", API + "events?stream_type=all&limit=2");
        BoxPager.readAll(paged);
        ResponseContext whole = request("UserEvents", "GET", API + "events?stream_type=all&limit=500");
        BoxPager.readAll(whole);

        assertTrue(paged.getResults().size() > 2);
        assertEquals(column(whole, "event_id"), column(paged, "event_id"));
    }

    @Test
    public void stopsAtTheLimit() throws Exception {
        ResponseContext response = request("Users", "GET", API + "users?fields=id&limit=2");
        response.setParameter("limit", "2");
        BoxPager.readAll(response);

        assertEquals(2, response.getResults().size());
        assertNull(response.getNextPage());
    }

    @Test
    public void anErrorReplyThrowsWithBoxsMessage() throws Exception {
        ResponseContext response = request("Files", "GET", API + "files/999?fields=id");
        response.setParameter("repeatElementXpath", "/json");
        try {
            BoxPager.readAll(response);
            fail();
        } catch (ApiException e) {
            assertEquals("404", e.getCode());
            assertEquals("Invalid value '999'. 'file' with value '999' not found", e.getMessage());
        }
    }

    @Test
    public void anUnknownTokenThrowsWithTheErrorMessage() throws Exception {
        ResponseContext response = request("Users", "GET", API + "users");
        response.setParameter("accesstoken", "not-a-token");
        try {
            BoxPager.readAll(response);
            fail();
        } catch (ApiException e) {
            assertEquals("401", e.getCode());
            assertEquals("Unauthorized", e.getMessage());
        }
    }

    @Test
    public void aMissingTokenThrowsBeforeAnyRequest() throws Exception {
        ResponseContext response = request("Users", "GET", API + "users");
        response.setParameter("accesstoken", "");
        try {
            new BoxRequestHandler().handleRequest(response);
            fail();
        } catch (ApiException e) {
            assertTrue(e.getMessage().startsWith("You must provide the OAuth access token."));
        }
    }

    @Test
    public void aPostedObjectComesBackAsTheResultRow() throws Exception {
        String name = "Folder " + System.nanoTime();
        ResponseContext response = request("Folders", "POST", API + "folders");
        response.setParameter("postdata", "{\"name\":\"" + name + "\",\"parent\":{\"id\":\"102\"}}");
        new BoxRequestHandler().handleRequest(response);

        assertEquals(1, response.getResults().size());
        assertEquals(name, response.getResults().get(0).getString("name"));
        assertEquals("102", response.getResults().get(0).getString("parent_id"));
    }

    @Test
    public void sharedItemsAreReadThroughTheSharedLinkOnly() throws Exception {
        ResponseContext share = request("Files", "PUT", API + "files/204?fields=shared_link");
        share.setParameter("postdata", "{\"shared_link\":{\"access\":\"open\"}}");
        new BoxRequestHandler().handleRequest(share);
        String link = share.getResults().get(0).getString("shared_link_url");

        ResponseContext response = request("SharedItems", "GET", API + "shared_items?fields=name");
        response.setParameter("query:table", "shareditems");
        response.setParameter("repeatElementXpath", "/json");
        try {
            new BoxRequestHandler().handleRequest(response);
            fail();
        } catch (ApiException e) {
            assertEquals("The SharedLink is required to query the shareditems table.", e.getMessage());
        }
        response.setParameter("sharedlink", link);
        BoxPager.readAll(response);
        assertEquals("[q1.txt]", column(response, "name").toString());
    }

    @Test
    public void aServerSlowerThanTheTimeoutGivesTheFailure() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ResponseContext response = request("Users", "GET", "http://127.0.0.1:" + silent.getLocalPort() + "/2.0/users");
            response.getHeaders().setString("Timeout", "1");
            BoxPager.readAll(response);
            fail();
        } catch (ApiException e) {
            assertEquals("Read timed out", e.getMessage());
        }
    }
}
