package LorvaNia;

/**
 * The Class CloudSqlDriver provides the com.google.cloud.sql.Driver
 * JDBC driver.
 */
class CloudSqlDriver extends BaseDriver
{
	public static final String DRIVER_CLASS_NAME = "com.google.cloud.sql.Driver";

	@Override
	public String getDriverClassName()
	{
		return DRIVER_CLASS_NAME;
	}

	/**
	 * Each call returns a new instance of this same driver class.
	 */
	@Override
	protected DriverHandle newDriver()
	{
		return new CloudSqlDriver();
	}
}
