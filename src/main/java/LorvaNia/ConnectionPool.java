package LorvaNia;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedList;

/**
 * Open connections kept for reuse, one set per connection string. Read from the connection's
 * settings: PoolMaxSize (the most connections, in use or idle, for the string; none for no limit),
 * PoolIdleTimeout (seconds an idle connection is kept; none for ever) and PoolWaitTime (seconds
 * getConnection waits for one to come back when PoolMaxSize are in use; 60 when not given).
 */
public class ConnectionPool {

    private final String name;
    private final Hashtable<String, LinkedList<ConnectionImpl>> idle = new Hashtable<String, LinkedList<ConnectionImpl>>();
    private final IdentityHashMap<ConnectionImpl, Long> idleSince = new IdentityHashMap<ConnectionImpl, Long>();
    private final IdentityHashMap<ConnectionImpl, String> urls = new IdentityHashMap<ConnectionImpl, String>();

    public ConnectionPool(String name) {
        this.name = name;
    }

    public synchronized ConnectionImpl getConnection(String url) throws Exception {
        ConnectionImpl fresh = new ProviderConnectionImpl(name);
        Hashtable<String, String> settings = FilterUtils.parseConnectionString(url);
        for (String key : settings.keySet()) {
            fresh.setProperty(key.replace(" ", ""), settings.get(key).trim());
        }
        return getConnection(url, fresh);
    }

    /**
     * A free connection of the set named url (the connection string and any other settings), or
     * else fresh, which holds all the settings and is not yet open, opened.
     */
    public synchronized ConnectionImpl getConnection(String url, ConnectionImpl fresh) throws Exception {
        int maxSize = StringUtils.toInt(fresh.getProperty("PoolMaxSize"), 0);
        long idleTimeout = StringUtils.toInt(fresh.getProperty("PoolIdleTimeout"), 0) * 1000L;
        int waitTime = StringUtils.toInt(fresh.getProperty("PoolWaitTime"), 60);
        long deadline = System.currentTimeMillis() + waitTime * 1000L;

        LinkedList<ConnectionImpl> free = idle.get(url);
        if (free == null) {
            free = new LinkedList<ConnectionImpl>();
            idle.put(url, free);
        }
        while (true) {
            // Idle connections past their time, or closed meanwhile, are dropped.
            for (ConnectionImpl c : new ArrayList<ConnectionImpl>(free)) {
                if (!c.isOpen() || (idleTimeout > 0 && System.currentTimeMillis() - idleSince.get(c) > idleTimeout)) {
                    free.remove(c);
                    idleSince.remove(c);
                    urls.remove(c);
                    c.close();
                }
            }
            if (!free.isEmpty()) {
                ConnectionImpl c = free.removeFirst();
                idleSince.remove(c);
                return c;
            }
            if (maxSize <= 0 || countFor(url) < maxSize) {
                ConnectionImpl c = fresh;
                // so that close gives it back here, also when pooling was asked through Properties
                c.setProperty("UseConnectionPooling", "true");
                c.open();
                urls.put(c, url);
                return c;
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new ApiException("PoolException", "No pooled connection became free within {0} seconds (PoolMaxSize={1}).", waitTime, maxSize);
            }
            wait(left);
        }
    }

    /** Takes back a connection from getConnection; one the pool did not give is closed. */
    public synchronized void release(ConnectionImpl connection) throws Exception {
        String url = urls.get(connection);
        if (url == null || !connection.isOpen()) {
            urls.remove(connection);
            connection.close();
        } else if (!idleSince.containsKey(connection)) {
            idleSince.put(connection, System.currentTimeMillis());
            idle.get(url).addLast(connection);
        }
        notifyAll();
    }

    private int countFor(String url) {
        int n = 0;
        for (String u : urls.values()) {
            if (u.equals(url)) {
                n++;
            }
        }
        return n;
    }
}
