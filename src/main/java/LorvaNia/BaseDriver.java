package LorvaNia;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

/**
 * Loads the JDBC driver class of the cache database (CacheDriver) and connects with it; a missing
 * class is reported by its name. forClassName chooses the driver: CloudSqlDriver for its class
 * name, else one for the class named.
 */
abstract class BaseDriver implements DriverHandle {

	private static final BaseDriver[] KNOWN = { new CloudSqlDriver() };

	protected abstract DriverHandle newDriver();

	public static DriverHandle forClassName( String className ) {
		for( BaseDriver d : KNOWN )
			if( d.getDriverClassName().equals( className ) )
				return d.newDriver();
		return new NamedDriver( className );
	}

	public Connection connect( String url )
			throws Exception
	{
		Driver driver;
		try {
			driver = (Driver)Class.forName( getDriverClassName() ).getDeclaredConstructor().newInstance();
		} catch( ClassNotFoundException x ) {
			throw new ApiException( "CacheException", "The JDBC driver class [{0}] of the cache database was not found; put its jar on the class path.", getDriverClassName() );
		}
		Connection conn = driver.connect( url, new Properties() );
		if( conn == null )
			throw new ApiException( "CacheException", "The JDBC driver [{0}] does not take the URL [{1}].", getDriverClassName(), url );
		return conn;
	}

	private static class NamedDriver extends BaseDriver {
		private final String className;

		NamedDriver( String className ) {
			this.className = className;
		}

		@Override
		public String getDriverClassName() {
			return className;
		}

		@Override
		protected DriverHandle newDriver() {
			return new NamedDriver( className );
		}
	}
}
