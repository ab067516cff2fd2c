package LorvaNia;

import java.sql.Connection;

/**
 * A JDBC driver named by its class, as the cache database is reached (BaseDriver).
 */
interface DriverHandle {

	String getDriverClassName();

	/** A new connection to the database of the JDBC URL. */
	Connection connect( String url ) throws Exception;
}
