package LorvaNia;

import java.util.TreeMap;

/**
 * A connection's settings (names without regard to case), its log and its DataDriver. Statements
 * reach the driver through getStatementFactory.
 */
public abstract class ConnectionImpl implements DriverConnection {

    private final String name;
    private final TreeMap<String, Object> properties = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    private final StatementFactory statementFactory = new StatementFactory();
    private final ValueConverter converter = new ValueConverter();
    private DataDriver dataDriver;
    private FileLog logFile = FileLog.forFile(null);
    private boolean open;

    protected ConnectionImpl(String name) {
        this.name = name;
    }

    /** The DataDriver of an opened connection. */
    protected abstract DataDriver createDataDriver() throws Exception;

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /** The setting as text; null when it is not set or is not text (an InputStream). */
    public String getProperty(String key) {
        Object value = properties.get(key);
        return value instanceof String ? (String) value : null;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return StringUtils.toBoolean(getProperty(key), defaultValue);
    }

    public synchronized void open() throws Exception {
        if (open) {
            return;
        }
        logFile = FileLog.forFile(getTraceFile());
        logFile.configure(getTraceLevel(), getProperty("maxlogfilesize"));
        // InitiateOAuth: the token the data driver's requests carry
        setProperty("OAuthAccessToken", new OAuthSettings(this::getProperty).initiate());
        dataDriver = createDataDriver();
        dataDriver.setDatabase(this);
        open = true;
        log("Open connection: " + name, 2);
        if (getBoolean("connectonopen", false)) {
            test();
        }
    }

    public synchronized void close() throws Exception {
        if (open) {
            log("Close connection: " + name, 2);
        }
        open = false;
        dataDriver = null;
    }

    public boolean isOpen() {
        return open;
    }

    /** Statements are checked here rather than by a remote server, so this is false. */
    public boolean isRemote() {
        return false;
    }

    /** Asks the data source whether it can be reached; throws when it cannot. */
    public void test() throws Exception {
        if (!getDataDriver().isActive()) {
            throw new ApiException("ConnectionException", "Unable to connect to the data source.");
        }
    }

    /** Log lines are written as they come, so nothing is held back to flush. */
    public void flush() {
    }

    public void log(String message, int level) {
        logFile.write(getTraceLevel(), level, message);
    }

    public void trace(String message, int level) {
        logFile.write(getTraceLevel(), level, message);
    }

    /** The Logfile setting, "" when none. */
    public String getTraceFile() {
        return StringUtils.valueOrDefault(getProperty("logfile"), "");
    }

    /** The Verbosity setting, 1 when none. */
    public int getTraceLevel() {
        return StringUtils.toInt(getProperty("verbosity"), 1);
    }

    public StatementFactory getStatementFactory() {
        return statementFactory;
    }

    public DataDriver getDataDriver() throws ApiException {
        if (!open) {
            throw new ApiException("ConnectionException", "The connection is closed.");
        }
        return dataDriver;
    }

    /** Writes values as text (the rows of CachedDataConnection's tables). */
    public ValueConverter getFormatter() {
        return converter;
    }

    /** Reads text back into values of a column's type. */
    public ValueConverter getParser() {
        return converter;
    }

    public SchemaMetaData getMetaData() throws Exception {
        return new SchemaMetaData(getDataDriver());
    }
}
