/*
 * Exercises the driver's connection layer, through DriverManager and through the pool directly. It
 * covers settings and their defaults and hands pooled connections back on close, reusing them by
 * connection string. It also covers waiting and refusing when a pool is full, replacing
 * connections left idle too long, and rolling the log file over at a size limit. A
 * ConnectionContext wraps a ConnectionImpl reached through its impl field, and that impl is what
 * the pool keeps and hands out again.
 */
package LorvaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.DriverManager;

import org.junit.Test;

public class ConnectionImplTest {

    @Test
    public void settingsHaveDefaults() throws Exception {
        ConnectionContext conn = (ConnectionContext) DriverManager.getConnection("jdbc:box:");
        // Setting names are looked up without regard to case, and a setting with no default reads
        // as an empty string.
        assertEquals("60", conn.impl.getProperty("Timeout"));
        assertEquals("1", conn.impl.getProperty("VERBOSITY"));
        assertEquals("", conn.impl.getProperty("useconnectionpooling"));
        conn.close();
    }

    @Test
    public void pooledConnectionGoesBackToThePoolOnCloseAndIsReused() throws Exception {
        java.util.Properties pooling = new java.util.Properties();
        pooling.setProperty("UseConnectionPooling", "true");
        pooling.setProperty("OAuthAccessToken", "stub-token-ada");
        // Properties given beside the URL are merged with the settings parsed from it, so the
        // token and the pooling flag reach the impl.
        ConnectionContext first = (ConnectionContext) DriverManager.getConnection("jdbc:box:Other=reuse", pooling);
        ConnectionImpl impl = first.impl;
        assertEquals("stub-token-ada", impl.getProperty("OAuthAccessToken"));
        assertEquals("60", impl.getProperty("Timeout"));
        first.close();
        assertTrue(first.isClosed());
        try {
            // After close the wrapper refuses new work, even though its impl lives on in the pool.
            first.createClassFactory().createStatement(first).executeQuery("SELECT * FROM Users");
            fail();
        } catch (java.sql.SQLException e) {
            assertEquals("The connection is closed.", e.getMessage());
        }
        // The same URL and properties get back the impl the first wrapper returned, still open.
        ConnectionContext second = (ConnectionContext) DriverManager.getConnection("jdbc:box:Other=reuse", pooling);
        assertSame(impl, second.impl);
        assertTrue(impl.isOpen());
        // Closing the already closed wrapper again does not hand the impl back a second time.
        // While second holds it, the next request gets a new one.
        first.close();
        ConnectionContext third = (ConnectionContext) DriverManager.getConnection("jdbc:box:Other=reuse", pooling);
        assertNotSame(impl, third.impl);
        third.close();
        second.close();
    }

    @Test
    public void fullPoolRefusesAfterPoolWaitTime() throws Exception {
        ConnectionPool pool = new ConnectionPool("test");
        String url = "PoolMaxSize=1;PoolWaitTime=1";
        // One connection fills a pool of size 1. The next request waits the full PoolWaitTime of 1
        // second, checked as at least 1000 ms, and then fails.
        ConnectionImpl held = pool.getConnection(url);
        long start = System.currentTimeMillis();
        try {
            pool.getConnection(url);
            fail();
        } catch (ApiException e) {
            assertEquals("No pooled connection became free within 1 seconds (PoolMaxSize=1).", e.getMessage());
        }
        assertTrue(System.currentTimeMillis() - start >= 1000);
        pool.release(held);
        // A released connection is given out again as the same object.
        assertSame(held, pool.getConnection(url));
    }

    @Test
    public void idleConnectionPastPoolIdleTimeoutIsClosedAndReplaced() throws Exception {
        ConnectionPool pool = new ConnectionPool("test");
        String url = "PoolIdleTimeout=1";
        // Released at once and left past the 1 second idle limit, the connection is closed, and a
        // new one is made on the next request.
        ConnectionImpl first = pool.getConnection(url);
        pool.release(first);
        Thread.sleep(1100);
        assertNotSame(first, pool.getConnection(url));
        assertTrue(!first.isOpen());
    }

    @Test
    public void logPassingMaxLogFileSizeIsRolledOver() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("boxlog").toFile();
        File log = new File(dir, "driver.log");
        // At verbosity 3, messages logged at level 3 are written. With a 1KB limit, 40 lines of
        // over 50 characters each must spread over more than two files, each kept within a little
        // over 1KB.
        ConnectionContext conn = (ConnectionContext) DriverManager.getConnection("jdbc:box:Logfile=" + log + ";Verbosity=3;MaxLogFileSize=1KB");
        for (int i = 0; i < 40; i++) {
            Thread.sleep(2);
            conn.impl.log("line " + i + " of the log, long enough to fill a kilobyte soon", 3);
        }
        conn.close();
        assertTrue(dir.list().length > 2);
        for (File f : dir.listFiles()) {
            assertTrue(f.length() < 1024 + 100);
            f.delete();
        }
        dir.delete();
    }
}
