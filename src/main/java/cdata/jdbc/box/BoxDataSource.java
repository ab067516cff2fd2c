/*
 * DataSource that loads the named driver class once at construction and opens each connection
 * through a new BoxDriver using the stored URL.
 */
package cdata.jdbc.box;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class BoxDataSource implements DataSource
{
	private String url;
	private PrintWriter logWriter;

	public BoxDataSource(String driverClassName, String url)
	{
		try
		{
			// A class that fails to load surfaces here as an unchecked RuntimeException that keeps
			// the cause.
			Class.forName(driverClassName);
			this.url = url;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	@Override
	public Connection getConnection() throws SQLException
	{
		return new BoxDriver().connect(url);
	}

	@Override
	public Connection getConnection(String username, String password)
			throws SQLException
	{
		// The username and password are not passed on; the URL alone decides how to connect.
		return new BoxDriver().connect(url);
	}

	@Override
	public int getLoginTimeout() throws SQLException
	{
		// The login timeout is always 0, and setLoginTimeout stores nothing.
		return 0;
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException
	{
		return logWriter;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// Casts this to the requested type without checking it first.
		return (T) this;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean isWrapperFor(Class iface) throws SQLException
	{
		return iface.isInstance(this);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException
	{
	}

	@Override
	public void setLogWriter(PrintWriter writer) throws SQLException
	{
		logWriter = writer;
	}
}
