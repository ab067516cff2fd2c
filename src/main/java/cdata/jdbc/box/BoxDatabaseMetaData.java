package cdata.jdbc.box;

import LorvaNia.DatabaseMetaDataImpl;
import LorvaNia.ConnectionContext;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class BoxDatabaseMetaData extends DatabaseMetaDataImpl implements DatabaseMetaData {


	/**
	 * Constructs DatabaseMetaData from the Connection context.
	 *
	 */
	public BoxDatabaseMetaData(ConnectionContext connection) {
		super(connection);
	}
	
	/**
	 * Retrieves the name of this database product.
	 *
	 */
	@Override
	public String getDatabaseProductName() throws SQLException {
		return "Example JDBC Driver for Box 2016";
	}

	/**
	 * Retrieves the version number of this database product.
	 *
	 * @return database version number
	 * @throws SQLException if a database access error occurs 
	 */
	@Override
	public String getDatabaseProductVersion() throws SQLException
	{
		// Keep in step with getDriverVersion, the major and minor numbers and the build number
		// printed by BoxDriverMain.
		return "16.0.6344";
	}

	/**
	 * Retrieves this JDBC driver's major version number.
	 *
	 * @return JDBC driver major version
	 */
	@Override
	public int getDriverMajorVersion() 
	{
		// Matches the first part of getDriverVersion and getDatabaseProductVersion.
		return 16;
	}

	/**
	 * Retrieves this JDBC driver's minor version number. 
	 *
	 * @return JDBC driver minor version number
	 */
	@Override
	public int getDriverMinorVersion() 
	{
		return 0;
	}
	
	/**
	 * Retrieves the version number of this driver product.
	 *
	 * @return driver version number
	 * @throws SQLException if a database access error occurs 
	 */
	@Override
	public String getDriverVersion() throws SQLException 
	{
		return "16.0";
	}
	
}
