package LorvaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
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
        BoxStandIn.useShared();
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
    public void pagesByStreamPositionUntilAnEmptyChunk() throws Exception {
        ResponseContext paged = request("UserEvents", "GET", API + "events?stream_type=all&limit=2");
        BoxPager.readAll(paged);
        ResponseContext whole = request("UserEvents", "GET", API + "events?stream_type=all&limit=500");
        BoxPager.readAll(whole);

        assertTrue(paged.getResults().size() > 2);
        assertEquals(column(whole, "event_id"), column(paged, "event_id"));
        // from a stream position given in the URL, with no limit in it
        ResponseContext fromStart = request("UserEvents", "GET", API + "events?stream_type=all&stream_position=0");
        BoxPager.readAll(fromStart);
        assertEquals(column(whole, "event_id"), column(fromStart, "event_id"));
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
    public void sharedItemsNeedTheSharedLink() throws Exception {
        ResponseContext response = request("shareditems", "GET", API + "shared_items?fields=name");
        try {
            new BoxRequestHandler().handleRequest(response);
            fail();
        } catch (ApiException e) {
            assertEquals("The SharedLink is required to query the shareditems table.", e.getMessage());
        }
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
