package LorvaNia;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * The cache database of a connection, opened on first use: the JDBC database of CacheConnection,
 * with the driver class that CacheDriver names (BaseDriver), or else an H2 database in the file
 * at CacheLocation. Names are quoted as that database quotes them.
 */
class SqlSession {
	private final ConnectionImpl owner;
	private Connection connection;
	private String quote = "\"";

	public SqlSession( ConnectionImpl owner ) {
		this.owner = owner;
	}

	public ConnectionImpl getOwner() {
		return owner;
	}

	public void ensureOpen()
			throws Exception
	{
		if( connection != null )
			return;
		String url = owner.getProperty( "cacheconnection" );
		String driver = owner.getProperty( "cachedriver" );
		if( StringUtils.isEmpty( url ) ) {
			String location = owner.getProperty( "cachelocation" );
			if( StringUtils.isEmpty( location ) )
				throw new ApiException( "CacheException", "The cache database needs CacheLocation or CacheConnection." );
			url = "jdbc:h2:file:" + new File( location ).getAbsolutePath();
			driver = "org.h2.Driver";
		}
		connection = BaseDriver.forClassName( driver ).connect( url );
		quote = connection.getMetaData().getIdentifierQuoteString().trim();
	}

	public Connection getConnection()
			throws Exception
	{
		ensureOpen();
		return connection;
	}

	/** With log set, the SQL goes to the connection's log (Verbosity 3). */
	public PreparedStatement prepareStatement( String sql, boolean log )
			throws Exception
	{
		ensureOpen();
		if( log )
			owner.log( "Cache: " + sql, 3 );
		return connection.prepareStatement( sql );
	}

	public void execute( String sql )
			throws Exception
	{
		owner.log( "Cache: " + sql, 3 );
		Statement s = getConnection().createStatement();
		try {
			s.execute( sql );
		} finally {
			s.close();
		}
	}

	/** The name in the database's quotes, a quote in it doubled. */
	public String quoteName( String name ) {
		return quote + name.replace( quote, quote + quote ) + quote;
	}

	public void close()
			throws Exception
	{
		if( connection != null )
			connection.close();
		connection = null;
	}
}
