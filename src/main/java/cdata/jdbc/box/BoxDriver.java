/*
 * Implements a JDBC driver that registers itself with DriverManager when the class loads, accepts
 * URLs that begin with jdbc:cdata:box or jdbc:box, and turns the rest of the URL plus the caller's
 * Properties into settings on a LorvaNia ProviderConnectionImpl. connect first normalizes the
 * Properties keys. It then applies each named setting through applyProperty with a default,
 * applies a list of optional names, and applies the URL's own attributes last. It then either
 * opens the connection or hands it to the shared static ConnectionPool, and wraps the result in a
 * BoxConnection. getPropertyInfo describes the same named settings for tools, taking a value from
 * the URL first, then from the Properties, then from a default. The defaults in connect and in
 * getPropertyInfo are separate literals that have to be changed together to stay equal.
 */
package cdata.jdbc.box;

import LorvaNia.StringUtils;
import LorvaNia.LicenseChecker;
import LorvaNia.Localization;
import LorvaNia.ProviderConnectionImpl;
import LorvaNia.FilterUtils;
import LorvaNia.ConnectionImpl;
import LorvaNia.ConnectionPool;
import LorvaNia.DriverBase;
import LorvaNia.BoxSqlException;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Holds no per-instance state of its own; the only shared state is the static pool, so any
 * instance can serve connect and getPropertyInfo.
 */
public class BoxDriver extends DriverBase implements Driver {
    /**
     * Compared against the lower-cased URL, so this prefix has to stay lower case; it is 14
     * characters long, and connect uses that length to cut the settings text off the URL.
     */
    private static final String cdataUrlPrefix = "jdbc:cdata:box";
    /**
     * Eight characters long; a URL such as jdbc:box:Timeout=30 leaves Timeout=30 once the prefix
     * and the single separator after it are cut.
     */
    private static final String boxUrlPrefix = "jdbc:box";
    /**
     * Static, so every connection made through any BoxDriver instance in this class loader draws
     * from this one pool; connect uses it only when the useconnectionpooling setting is true.
     */
    protected static ConnectionPool connectionPool = new ConnectionPool("JDBC Provider");

    static {
        // Runs before the driver instance is created and registered, so the language is already
        // set for everything that follows.
        Localization.setLanguage("en");
        // A failure to register is caught and dropped, so loading the class still completes; in
        // that case the driver cannot be found through DriverManager but can still be created
        // directly.
        try {
            //Register with DriverManager
            DriverManager.registerDriver(new BoxDriver());
        } catch (Exception e) {

        }
    }

    /**
     * Adds nothing beyond the DriverBase constructor; the static initializer calls it once to get
     * the instance it registers.
     */
    public BoxDriver() throws SQLException {
    }

    /**
     * Asks LicenseChecker for the runtime key tied to this driver class and returns it, turning a
     * null answer into an empty string so callers never receive null. Exceptions thrown by the
     * check pass straight out, because the method declares throws Exception; connect does not call
     * this method.
     */
    public static String getRTK() throws Exception {
        String CS = null;

        //Retrieve the RTK for this driver class
        CS = LicenseChecker.checkMachineKey(13, new BoxDriver().getClass(), new int[1]);

        if (CS == null) {
            CS = "";
        }

        return CS;
    }

    /**
     * Matches on the prefix only and ignores case, so jdbc:BOX:Timeout=30 is accepted. A null URL
     * returns false rather than throwing, which lets DriverManager probe this driver with any URL
     * it holds.
     */
    public boolean acceptsURL(String url) throws SQLException {
        if (url == null) {
            return false;
        }

        //Accept URLs that start with either supported prefix
        if (url.toLowerCase().startsWith(cdataUrlPrefix) || url.toLowerCase().startsWith(boxUrlPrefix)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Behaves like the two-argument form with empty Properties, so every setting comes from the
     * URL attributes or from a default.
     */
    public Connection connect(String url) throws SQLException {
        return this.connect(url, new Properties());
    }

    /**
     * Builds a fresh list of lower-case setting names on each call; connect sets each of them on
     * the connection, with an empty string when the caller gave none. getPropertyInfo does not
     * report these names, so adding one here only changes what connect forwards.
     */
    private static ArrayList<String> getOptionalPropertyNames() {
        ArrayList<String> propertyList = new ArrayList<String>();
        propertyList.add("allowreadonlycolumnsinupdate");
        propertyList.add("cachecommandtimeout");
        propertyList.add("cacheoptions");
        propertyList.add("cacheprovider");
        propertyList.add("cachetransactionsize");
        propertyList.add("checkpromptmode");
        propertyList.add("clientculture");
        propertyList.add("culture");
        propertyList.add("defaultcolumnsize");
        propertyList.add("enablemultipesyncs");
        propertyList.add("excludeembeddedschemas");
        propertyList.add("executestoredprocforschema");
        propertyList.add("ignoretypeerrors");
        propertyList.add("ignoretypes");
        propertyList.add("includedualtable");
        propertyList.add("limitkeysize");
        propertyList.add("maptoint");
        propertyList.add("maptolongvarchar");
        propertyList.add("maptowvarchar");
        propertyList.add("maximumcolumnsize");
        propertyList.add("maxprecision");
        propertyList.add("oauthtokenleasetime");
        propertyList.add("poolidletimeout");
        propertyList.add("poolmaxsize");
        propertyList.add("poolwaittime");
        propertyList.add("preloaddatalocation");
        propertyList.add("replaceinvaliddateswithnull");
        propertyList.add("replaceinvalidtypeswithnull");
        propertyList.add("replicateignoredeletederrors");
        propertyList.add("replicateinterval");
        propertyList.add("replicatestartdate");
        propertyList.add("schemacacheduration");
        propertyList.add("sslcert");
        propertyList.add("supportaccesslinkedmode");
        propertyList.add("uppercaseidentifiers");
        propertyList.add("usecacheinaccesslinkedmode");
        // connect reads this one back after the loop to choose between the pool and a direct open.
        propertyList.add("useconnectionpooling");
        return propertyList;
    }

    /**
     * Returns null, not an exception, for a URL this driver does not accept, as the JDBC Driver
     * contract expects so DriverManager can try the next driver. Otherwise the steps run in a
     * fixed order: cut the prefix, create the provider connection, normalize the Properties keys,
     * apply the named settings, apply the optional names, apply the URL attributes, open or pool,
     * then wrap. Every exception inside the main try leaves as BoxSqlException.
     */
    public Connection connect(String url, Properties prop) throws SQLException {
        //reject null or unsupported urls
        if (!acceptsURL(url)) {
            return null;
        }

        //remove url prefix from url to get connection properties
        String connectionURL = "";
        // The length check leaves connectionURL empty for a bare prefix. When the URL is longer,
        // one character after the prefix is skipped as the separator: for
        // jdbc:cdata:box:Timeout=30, 14 plus 1 gives index 15, and connectionURL becomes
        // Timeout=30.
        if (url.toLowerCase().startsWith(cdataUrlPrefix) && url.length() > cdataUrlPrefix.length()) {
            connectionURL = url.substring(cdataUrlPrefix.length() + 1);
        } else if (url.toLowerCase().startsWith(boxUrlPrefix) && url.length() > boxUrlPrefix.length()) {
            connectionURL = url.substring(boxUrlPrefix.length() + 1);
        }

        //init the connection
        ConnectionImpl conn = null;

        ProviderConnectionImpl providerConnection;
        // The provider connection is built before the main try, so a failure here happens before
        // any setting is applied. Only the message is carried into BoxSqlException.
        try {
            providerConnection = new ProviderConnectionImpl("JDBC Provider");
        } catch (Exception e) {
            throw new BoxSqlException(e.getMessage());
        }

        // conn is typed as the base ConnectionImpl so that it can later be replaced by whatever
        // connection the pool returns.
        conn = providerConnection;

        // A new Properties object, so the caller's object is never changed; this same object later
        // goes into the pool key and to BoxConnection.setDriver.
        Properties connOptions = new Properties();

        // Normalize property names: strip spaces and lowercase
        Iterator<Object> propsIter = prop.keySet().iterator();
        // Each key is cast to String, so a key of any other type throws ClassCastException here,
        // before the main try, and is not wrapped. Keys that normalize alike, such as Auto Cache
        // and autocache, collapse into one entry, and the one iterated last wins; Properties gives
        // no fixed iteration order.
        while (propsIter.hasNext()) {
            String thisProp = (String) propsIter.next();
            // The value object itself is stored, so an InputStream value reaches applyProperty as
            // a stream rather than as text.
            connOptions.put(thisProp.replace(" ", "").toLowerCase(), prop.get(thisProp));
        }

        // Everything from here to the return sits in one try, so failures while setting, parsing,
        // opening or pooling all surface as BoxSqlException.
        try {
            String propKey;

            // Each pair below reads the normalized lower-case key and sets the mixed-case
            // connection key, using the default when the key is absent or holds a value that is
            // neither a String nor an InputStream. These defaults equal the ones getPropertyInfo
            // reports, and a change to either has to be made in both places.
            propKey = "autocache";
            applyProperty(conn, "AutoCache", connOptions, propKey, "false");

            propKey = "cacheconnection";
            applyProperty(conn, "CacheConnection", connOptions, propKey, "");

            propKey = "cachedriver";
            applyProperty(conn, "CacheDriver", connOptions, propKey, "");

            propKey = "cachelocation";
            applyProperty(conn, "CacheLocation", connOptions, propKey, "");

            propKey = "cachemetadata";
            applyProperty(conn, "CacheMetadata", connOptions, propKey, "false");

            propKey = "callbackurl";
            applyProperty(conn, "CallbackURL", connOptions, propKey, "");

            propKey = "connectonopen";
            applyProperty(conn, "ConnectOnOpen", connOptions, propKey, "false");

            propKey = "firewallpassword";
            applyProperty(conn, "FirewallPassword", connOptions, propKey, "");

            propKey = "firewallport";
            applyProperty(conn, "FirewallPort", connOptions, propKey, "");

            propKey = "firewallserver";
            applyProperty(conn, "FirewallServer", connOptions, propKey, "");

            propKey = "firewalltype";
            // Defaults to NONE, the first of the four choices getPropertyInfo lists for this
            // setting.
            applyProperty(conn, "FirewallType", connOptions, propKey, "NONE");

            propKey = "firewalluser";
            applyProperty(conn, "FirewallUser", connOptions, propKey, "");

            propKey = "initiateoauth";
            // Defaults to OFF; getPropertyInfo offers OFF, GETANDREFRESH and REFRESH as choices.
            applyProperty(conn, "InitiateOAuth", connOptions, propKey, "OFF");

            propKey = "location";
            applyProperty(conn, "Location", connOptions, propKey, "");

            propKey = "logfile";
            applyProperty(conn, "Logfile", connOptions, propKey, "");

            propKey = "maxlogfilesize";
            applyProperty(conn, "MaxLogFileSize", connOptions, propKey, "");

            propKey = "oauthaccesstoken";
            applyProperty(conn, "OAuthAccessToken", connOptions, propKey, "");

            propKey = "oauthclientid";
            applyProperty(conn, "OAuthClientId", connOptions, propKey, "");

            propKey = "oauthclientsecret";
            applyProperty(conn, "OAuthClientSecret", connOptions, propKey, "");

            propKey = "oauthrefreshtoken";
            applyProperty(conn, "OAuthRefreshToken", connOptions, propKey, "");

            propKey = "oauthsettingslocation";
            // The default is a literal path containing an environment-style placeholder; nothing
            // in this method expands it, so it reaches the connection as written.
            applyProperty(conn, "OAuthSettingsLocation", connOptions, propKey, "%APPDATA%\\ExampleVendor\\Box Data Provider\\OAuthSettings.txt");

            propKey = "offline";
            applyProperty(conn, "Offline", connOptions, propKey, "false");

            propKey = "other";
            applyProperty(conn, "Other", connOptions, propKey, "");

            propKey = "proxyauthscheme";
            applyProperty(conn, "ProxyAuthScheme", connOptions, propKey, "BASIC");

            propKey = "proxyautodetect";
            // The default is the text True with a capital T, unlike the lower-case false defaults
            // of the other flags; it is passed on as a string.
            applyProperty(conn, "ProxyAutoDetect", connOptions, propKey, "True");

            propKey = "proxypassword";
            applyProperty(conn, "ProxyPassword", connOptions, propKey, "");

            propKey = "proxyport";
            // Even numeric defaults such as port 80 are passed as strings, since applyProperty
            // always converts non-stream values to text.
            applyProperty(conn, "ProxyPort", connOptions, propKey, "80");

            propKey = "proxyserver";
            applyProperty(conn, "ProxyServer", connOptions, propKey, "");

            propKey = "proxyssltype";
            applyProperty(conn, "ProxySSLType", connOptions, propKey, "AUTO");

            propKey = "proxyuser";
            applyProperty(conn, "ProxyUser", connOptions, propKey, "");

            propKey = "pseudocolumns";
            applyProperty(conn, "PseudoColumns", connOptions, propKey, "");

            propKey = "querycache";
            applyProperty(conn, "QueryCache", connOptions, propKey, "");

            propKey = "readonly";
            applyProperty(conn, "Readonly", connOptions, propKey, "false");

            propKey = "rtk";
            // The runtime key here comes only from the Properties or the URL; getRTK is a separate
            // route and is not used in this method.
            applyProperty(conn, "RTK", connOptions, propKey, "");

            propKey = "sslservercert";
            applyProperty(conn, "SSLServerCert", connOptions, propKey, "");

            propKey = "supportenhancedsql";
            applyProperty(conn, "SupportEnhancedSQL", connOptions, propKey, "true");

            propKey = "tables";
            applyProperty(conn, "Tables", connOptions, propKey, "");

            propKey = "timeout";
            // Timeout defaults to the string 60, and Verbosity on the next call to the string 1.
            applyProperty(conn, "Timeout", connOptions, propKey, "60");

            propKey = "verbosity";
            applyProperty(conn, "Verbosity", connOptions, propKey, "1");

            // Runs after the named settings; each optional name serves as both the connection key
            // and the lookup key, and toLowerCase changes nothing for the names currently listed.
            // Absent names are still set, each to an empty string, so later reads such as
            // useconnectionpooling always find a value.
            for (String optKey : getOptionalPropertyNames()) {
                applyProperty(conn, optKey, connOptions, optKey.toLowerCase(), "");
            }

            // URL attributes are set after every Properties-based setting, so for a key given both
            // ways the URL's call comes last. Their keys lose spaces but keep their case, unlike
            // the Properties keys, and their values are trimmed.
            Hashtable<String, String> connAttrs = FilterUtils.parseConnectionString(connectionURL);
            Enumeration connAttrEnum = connAttrs.keys();

            while (connAttrEnum.hasMoreElements()) {
                String key = (String) connAttrEnum.nextElement();
                // trim cannot meet a null value here, because a Hashtable never holds null values.
                String value = connAttrs.get(key).trim();

                conn.setProperty(key.replace(" ", ""), value);
            }


            // useconnectionpooling holds the value from the optional-name loop, or from the URL if
            // the URL set it, and toBoolean gets false as its fallback. The pool key joins
            // connectionURL with a TreeMap copy of connOptions, which sorts the keys: Properties
            // {timeout=30, autocache=true} with URL text Offline=true give
            // Offline=true;{autocache=true, timeout=30}, whatever order the caller used.
            if (StringUtils.toBoolean(conn.getProperty("useconnectionpooling"), false)) {
                // With pooling, the configured connection is opened by the pool when it needs a new
                // connection. The pool picks a connection by connectionURL and the Properties.
                conn = connectionPool.getConnection(connectionURL + ";" + new TreeMap<Object, Object>(connOptions), conn);
            } else {
                // Without pooling, the connection is opened here, so a failure to open reaches the
                // caller as BoxSqlException before any BoxConnection exists.
                conn.open();
            }

            // Wraps whichever connection applies: the one the pool returned, or the one just
            // opened.
            BoxConnection boxConnection = new BoxConnection(conn);

            //pass the driver and connection options to the connection
            boxConnection.setDriver(this, connOptions);

            // Stores the full original URL, prefix included, not the trimmed connectionURL.
            boxConnection.setUrl(url);

            return boxConnection;

        } catch (Exception e) {
            // Only the message is kept; the original exception and its stack trace are not
            // attached to the new one.
            throw new BoxSqlException(e.getMessage());
        }

    }

    /**
     * Both the major and the minor version report 0.
     */
    public int getMajorVersion() {
        return 0;
    }

    public int getMinorVersion() {
        return 0;
    }

    /**
     * Reports the named settings that connect applies, as DriverPropertyInfo entries for tools
     * that build connection forms. A null prop is replaced by empty Properties, so every entry
     * then falls back to its default. Unlike connect, prop keys are not normalized here, so only
     * an exact lower-case key such as timeout is read.
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties prop) throws SQLException {
        if (prop == null) {
            prop = new Properties();
        }

        //remove url prefix from url to get connection properties
        String connectionURL = "";
        // Cuts the prefix the same way connect does, skipping one separator character after it.
        if (url.toLowerCase().startsWith(cdataUrlPrefix) && url.length() > cdataUrlPrefix.length()) {
            connectionURL = url.substring(cdataUrlPrefix.length() + 1);
        } else if (url.toLowerCase().startsWith(boxUrlPrefix) && url.length() > boxUrlPrefix.length()) {
            connectionURL = url.substring(boxUrlPrefix.length() + 1);
        }

        //init connAttrs with connectionURL
        Hashtable<String, String> connAttrs = new Hashtable<String, String>();

        // URL attributes are parsed only when the URL starts with one of the prefixes exactly as
        // written; a parse failure becomes BoxSqlException carrying only the message.
        if (url != null && (url.startsWith(boxUrlPrefix) || url.startsWith(cdataUrlPrefix))) {
            try {
                //get the connection properties from the URL
                connAttrs = FilterUtils.parseConnectionString(connectionURL);
            } catch (Exception e) {
                throw new BoxSqlException(e.getMessage());
            }
        }

        //generate the ConnectionProperty objects using the connection properties from the URL
        Hashtable<String, ConnectionProperty> propHash = new Hashtable<String, ConnectionProperty>();
        // Keys in propHash have spaces removed but keep their case, while every lookup below uses
        // the lower-case setting name. A URL attribute therefore matches only when its stripped
        // key equals that lower-case name.
        Enumeration connAttrEnum = connAttrs.keys();

        while (connAttrEnum.hasMoreElements()) {
            String key = (String) connAttrEnum.nextElement();
            String value = connAttrs.get(key).trim();

            // Each entry starts with no description and no choices; these are filled in only when
            // the entry matches a known setting, and entries that match none are never reported.
            propHash.put(key.replace(" ", ""), new ConnectionProperty(key, value, false, null, null));
        }

        //create ArrayList to hold the ConnectionProperty objects
        ArrayList<ConnectionProperty> connPropList = new ArrayList<ConnectionProperty>();

        // These locals are shared by every block below; each block assigns all six before using
        // them, so no value carries over from one block to the next.
        String propKey = "";
        String propValue = "";
        String propDescription = "";
        String[] propChoices = null;
        boolean required = false;
        String name = "";

        // Every block follows this pattern. A URL attribute under the same lower-case key is
        // reused with its trimmed value and given the fixed name, description and choices;
        // otherwise a new entry takes the Properties value or the default. So a URL value wins
        // over a Properties value here.
        propKey = "AUTOCACHE";
        propValue = prop.getProperty("autocache", "false").toString();
        propDescription = "Persists the results of SELECT queries, allowing real-time reporting while online and use while offline.";
        // Splitting an empty string gives a one-element array, which the length test below turns
        // into null choices, meaning free text.
        propChoices = "".split(",");
        required = false;
        name = "AutoCache";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "CACHECONNECTION";
        propValue = prop.getProperty("cacheconnection", "").toString();
        propDescription = "The connection string for the cache database.";
        propChoices = "".split(",");
        required = false;
        name = "CacheConnection";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "CACHEDRIVER";
        propValue = prop.getProperty("cachedriver", "").toString();
        propDescription = "The database driver to be used to cache data.";
        propChoices = "".split(",");
        required = false;
        name = "CacheDriver";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "CACHELOCATION";
        propValue = prop.getProperty("cachelocation", "").toString();
        propDescription = "Specifies the path to the cache when caching to a file.";
        propChoices = "".split(",");
        required = false;
        name = "CacheLocation";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "CACHEMETADATA";
        propValue = prop.getProperty("cachemetadata", "false").toString();
        propDescription = "Whether or not to cache the table metadata to a file store.";
        propChoices = "".split(",");
        required = false;
        name = "CacheMetadata";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        // The blocks run in a different order from the calls in connect, and the returned array
        // follows the order of the blocks.
        propKey = "OFFLINE";
        propValue = prop.getProperty("offline", "false").toString();
        propDescription = "Use offline mode to get the data from the cache instead of the live source.";
        propChoices = "".split(",");
        required = false;
        name = "Offline";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "QUERYCACHE";
        propValue = prop.getProperty("querycache", "").toString();
        propDescription = "The time duration, in seconds, for which data is cached in memory and reused.";
        propChoices = "".split(",");
        required = false;
        name = "QueryCache";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "FIREWALLPASSWORD";
        propValue = prop.getProperty("firewallpassword", "").toString();
        propDescription = "A password used to authenticate to a proxy-based firewall.";
        propChoices = "".split(",");
        required = false;
        name = "FirewallPassword";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "FIREWALLPORT";
        propValue = prop.getProperty("firewallport", "").toString();
        propDescription = "The TCP port for a proxy-based firewall.";
        propChoices = "".split(",");
        required = false;
        name = "FirewallPort";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "FIREWALLSERVER";
        propValue = prop.getProperty("firewallserver", "").toString();
        propDescription = "The name or IP address of a proxy-based firewall.";
        propChoices = "".split(",");
        required = false;
        name = "FirewallServer";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        // This split yields four elements, so the length test keeps the array and a tool can offer
        // a pick list; the default NONE is the first entry.
        propKey = "FIREWALLTYPE";
        propValue = prop.getProperty("firewalltype", "NONE").toString();
        propDescription = "The protocol used by a proxy-based firewall.";
        propChoices = "NONE,TUNNEL,SOCKS4,SOCKS5".split(",");
        required = false;
        name = "FirewallType";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "FIREWALLUSER";
        propValue = prop.getProperty("firewalluser", "").toString();
        propDescription = "The user name to use to authenticate with a proxy-based firewall.";
        propChoices = "".split(",");
        required = false;
        name = "FirewallUser";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "LOGFILE";
        propValue = prop.getProperty("logfile", "").toString();
        propDescription = "A path to the log file.";
        propChoices = "".split(",");
        required = false;
        name = "Logfile";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "MAXLOGFILESIZE";
        propValue = prop.getProperty("maxlogfilesize", "").toString();
        propDescription = "A string specifying the maximum size in bytes for a log file (ex: 10MB).  When the limit is hit, a new log is "
                + "created in the same folder with the date and time appended to the end.";
        propChoices = "".split(",");
        required = false;
        name = "MaxLogFileSize";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        // Verbosity has no choices, so any text is reported as acceptable for it.
        propKey = "VERBOSITY";
        propValue = prop.getProperty("verbosity", "1").toString();
        propDescription = "The verbosity level that determines the amount of detail included in the log file.";
        propChoices = "".split(",");
        required = false;
        name = "Verbosity";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "CONNECTONOPEN";
        propValue = prop.getProperty("connectonopen", "false").toString();
        propDescription = "Species whether to connect to the Box when the connection is opened.";
        propChoices = "".split(",");
        required = false;
        name = "ConnectOnOpen";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "OTHER";
        propValue = prop.getProperty("other", "").toString();
        propDescription = "The other parameters necessary to connect to a data source, such as username and password, when applicable.";
        propChoices = "".split(",");
        required = false;
        name = "Other";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "PSEUDOCOLUMNS";
        propValue = prop.getProperty("pseudocolumns", "").toString();
        propDescription = "Indicates whether or not to include pseudo columns as columns to the table.";
        propChoices = "".split(",");
        required = false;
        name = "PseudoColumns";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "READONLY";
        propValue = prop.getProperty("readonly", "false").toString();
        propDescription = "You can use this property to enforce read-only access to Box from the provider.";
        propChoices = "".split(",");
        required = false;
        name = "Readonly";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        // The default is empty here as in connect; a key that the caller passes neither in the URL
        // nor in the Properties is reported empty.
        propKey = "RTK";
        propValue = prop.getProperty("rtk", "").toString();
        propDescription = "The runtime key used for licensing.";
        propChoices = "".split(",");
        required = false;
        name = "RTK";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "SSLSERVERCERT";
        propValue = prop.getProperty("sslservercert", "").toString();
        propDescription = "The certificate to be accepted from the server when connecting using TLS/SSL.";
        propChoices = "".split(",");
        required = false;
        name = "SSLServerCert";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "SUPPORTENHANCEDSQL";
        propValue = prop.getProperty("supportenhancedsql", "true").toString();
        propDescription = "If set to true, the provider will cache the entire table in memory and issue the current query against the memory cache. Allows queries with aggregate functions that are otherwise unsupported. The entire memory cache is discarded after the query is executed, unlike QueryCache.";
        propChoices = "".split(",");
        required = false;
        name = "SupportEnhancedSQL";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "TIMEOUT";
        propValue = prop.getProperty("timeout", "60").toString();
        propDescription = "The value in seconds until the timeout error is thrown, canceling the operation.";
        propChoices = "".split(",");
        required = false;
        name = "Timeout";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "CALLBACKURL";
        propValue = prop.getProperty("callbackurl", "").toString();
        propDescription = "The OAuth callback URL to return to when authenticating. This value must match the callback URL you specify in your app settings.";
        propChoices = "".split(",");
        required = false;
        name = "CallbackURL";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        // Offers three choices; the OAuthSettingsLocation description below refers to the last two
        // of them.
        propKey = "INITIATEOAUTH";
        propValue = prop.getProperty("initiateoauth", "OFF").toString();
        propDescription = "Set this property to initiate the process to obtain or refresh the OAuth access token when you connect.";
        propChoices = "OFF,GETANDREFRESH,REFRESH".split(",");
        required = false;
        name = "InitiateOAuth";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "OAUTHACCESSTOKEN";
        propValue = prop.getProperty("oauthaccesstoken", "").toString();
        propDescription = "The access token for connecting using OAuth.";
        propChoices = "".split(",");
        required = false;
        name = "OAuthAccessToken";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "OAUTHCLIENTID";
        propValue = prop.getProperty("oauthclientid", "").toString();
        propDescription = "The client Id assigned when you register your application with an OAuth authorization server.";
        propChoices = "".split(",");
        required = false;
        name = "OAuthClientId";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "OAUTHCLIENTSECRET";
        propValue = prop.getProperty("oauthclientsecret", "").toString();
        propDescription = "The client secret assigned when you register your application with an OAuth authorization server.";
        propChoices = "".split(",");
        required = false;
        name = "OAuthClientSecret";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "OAUTHREFRESHTOKEN";
        propValue = prop.getProperty("oauthrefreshtoken", "").toString();
        propDescription = "The OAuth refresh token for the corresponding OAuth access token.";
        propChoices = "".split(",");
        required = false;
        name = "OAuthRefreshToken";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        // Uses the same default path literal as connect, so the two have to change together.
        propKey = "OAUTHSETTINGSLOCATION";
        propValue = prop.getProperty("oauthsettingslocation", "%APPDATA%\\ExampleVendor\\Box Data Provider\\OAuthSettings.txt").toString();
        propDescription = "The location of the settings file where OAuth values are saved when InitiateOAuth is set to GETANDREFRESH or REFRESH.";
        propChoices = "".split(",");
        required = false;
        name = "OAuthSettingsLocation";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        // Six choices, with the default BASIC as the first entry.
        propKey = "PROXYAUTHSCHEME";
        propValue = prop.getProperty("proxyauthscheme", "BASIC").toString();
        propDescription = "The authentication type to use to authenticate to the ProxyServer proxy.";
        propChoices = "BASIC,DIGEST,NONE,NEGOTIATE,NTLM,PROPRIETARY".split(",");
        required = false;
        name = "ProxyAuthScheme";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        // The default True is reported with the same capitalization that connect applies.
        propKey = "PROXYAUTODETECT";
        propValue = prop.getProperty("proxyautodetect", "True").toString();
        propDescription = "This indicates whether to use the system proxy settings or not. Set ProxyAutoDetect to FALSE to use custom proxy settings. This  takes precedence over other proxy settings.";
        propChoices = "".split(",");
        required = false;
        name = "ProxyAutoDetect";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "PROXYPASSWORD";
        propValue = prop.getProperty("proxypassword", "").toString();
        propDescription = "A password to be used to authenticate to the ProxyServer proxy.";
        propChoices = "".split(",");
        required = false;
        name = "ProxyPassword";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "PROXYPORT";
        propValue = prop.getProperty("proxyport", "80").toString();
        propDescription = "The TCP port the ProxyServer proxy is running on.";
        propChoices = "".split(",");
        required = false;
        name = "ProxyPort";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "PROXYSERVER";
        propValue = prop.getProperty("proxyserver", "").toString();
        propDescription = "The hostname or IP address of a proxy to route HTTP traffic through.";
        propChoices = "".split(",");
        required = false;
        name = "ProxyServer";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        // Four choices, with the default AUTO as the first entry.
        propKey = "PROXYSSLTYPE";
        propValue = prop.getProperty("proxyssltype", "AUTO").toString();
        propDescription = "The SSL type to use when connecting to the ProxyServer proxy.";
        propChoices = "AUTO,ALWAYS,NEVER,TUNNEL".split(",");
        required = false;
        name = "ProxySSLType";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "PROXYUSER";
        propValue = prop.getProperty("proxyuser", "").toString();
        propDescription = "A user name to be used to authenticate to the ProxyServer proxy.";
        propChoices = "".split(",");
        required = false;
        name = "ProxyUser";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        propKey = "LOCATION";
        propValue = prop.getProperty("location", "").toString();
        propDescription = "A path to the directory that contains the schema files defining tables, views, and stored procedures.";
        propChoices = "".split(",");
        required = false;
        name = "Location";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        // Last block; connPropList now holds exactly one entry per block, in the order the blocks
        // are written.
        propKey = "TABLES";
        propValue = prop.getProperty("tables", "").toString();
        propDescription = "Comma-separated list of tables to be listed. For example: Tables=TableA,TableB,TableC.";
        propChoices = "".split(",");
        required = false;
        name = "Tables";
        if (propHash.containsKey(propKey.toLowerCase())) {
            ConnectionProperty cp = propHash.get(propKey.toLowerCase());
            cp.description = propDescription;
            cp.name = name;
            cp.required = required;
            cp.choices = (propChoices.length == 1) ? null : propChoices;

            connPropList.add(cp);
        } else {
            connPropList.add(new ConnectionProperty(name, propValue, required, propDescription, (propChoices.length == 1) ? null : propChoices));
        }

        // Each collected entry is turned into a DriverPropertyInfo through createPropertyInfo,
        // keeping the list order.
        ArrayList<DriverPropertyInfo> props = new ArrayList<DriverPropertyInfo>();

        for (int i = 0; i < connPropList.size(); i++) {
            ConnectionProperty cp = connPropList.get(i);
            String propName = cp.name;
            // A name equal to user or password, ignoring case, gets one trailing space, so
            // Password would be reported as Password followed by a space; all other names pass
            // unchanged.
            if (propName.equalsIgnoreCase("user")) {
                propName += " ";
            } else if (propName.equalsIgnoreCase("password")) {
                propName += " ";

            }
            props.add(createPropertyInfo(propName, cp.value, cp.required, cp.description, cp.choices));
        }

        // Passing a zero-length array lets toArray allocate one sized to the list.
        return props.toArray(new DriverPropertyInfo[0]);
    }

    /**
     * Passes an InputStream value through as an object, so stream-based settings are not turned
     * into text. Any other value goes through Properties.getProperty, which returns only String
     * values: an Integer 30 under timeout is ignored and the default 60 is applied instead. An
     * absent key also gets the default.
     */
    private static void applyProperty(ConnectionImpl conn, String connKey, Properties prop, String propKey, String defaultVal) {
        Object value = prop.get(propKey);
        if (value instanceof InputStream) {
            conn.setProperty(connKey, value);
        } else {
            conn.setProperty(connKey, prop.getProperty(propKey, defaultVal).toString());
        }

    }

    /**
     * Builds one DriverPropertyInfo from the collected fields; choices stays null for free-text
     * settings, as decided by the length test in getPropertyInfo.
     */
    private DriverPropertyInfo createPropertyInfo(String propName, String propValue, boolean required, String description, String[] choices) {
        DriverPropertyInfo di = new DriverPropertyInfo(propName, null);

        // toString on a String returns the same text; the null check keeps a missing value null
        // instead of throwing.
        di.value = (propValue != null) ? propValue.toString() : null;
        di.required = required;
        di.description = description;
        di.choices = choices;

        return di;
    }

    /**
     * Reports false, so callers cannot rely on full JDBC compliance from this driver.
     */
    public boolean jdbcCompliant() {
        return false;
    }

    /**
     * Always throws the declared SQLFeatureNotSupportedException.
     */
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("Not supported yet.");
    }

    /**
     * A mutable holder used only inside getPropertyInfo. Entries built from the URL are created
     * first and later get their name, description, required flag and choices overwritten. As a
     * non-static inner class, each instance keeps a reference to its driver.
     */
    private class ConnectionProperty {

        /**
         * Starts as the raw URL key and is replaced by the fixed display name when the entry
         * matches a setting.
         */
        public String name;
        /**
         * Holds the trimmed URL value, or the Properties value or default; getPropertyInfo never
         * reassigns it after construction.
         */
        public String value;
        public boolean required;
        public String description;
        /**
         * Null for free-text settings; otherwise the split list of allowed values.
         */
        public String[] choices;

        /**
         * Stores each argument as given; description and choices may be null for entries built
         * from the URL.
         */
        public ConnectionProperty(String name, String value, boolean required, String description, String[] choices) {
            this.name = name;
            this.value = value;
            this.required = required;
            this.description = description;
            this.choices = choices;
        }
    }
}
