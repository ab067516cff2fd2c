/*
 * Driver connection that sends statement creation through a factory, and createClassFactory builds
 * a new BoxJDBCClassFactory on each call. createStatement, prepareStatement and prepareCall each
 * refuse to work once the clock passes a fixed cutoff. As a PrivilegedExceptionAction, run obtains
 * a Kerberos token for the configured service name and stores it, base64-encoded, as a connection
 * property. close either returns the core connection to the driver's pool or closes it, depending
 * on a property.
 */
package cdata.jdbc.box;

import LorvaNia.ClassFactory;
import LorvaNia.StringUtils;
import LorvaNia.MessageFormatter;
import LorvaNia.ConnectionContext;
import LorvaNia.UserFunction;
import LorvaNia.ConnectionImpl;
import LorvaNia.BoxSqlException;
import LorvaNia.ErrorFormatter;
import LorvaNia.FileLog;
import LorvaNia.FunctionRegistry;

import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class BoxConnection extends ConnectionContext implements PrivilegedExceptionAction<Boolean>, Connection
{
  /*
   * Construct a BoxConnection from the core connection implementation.
   */
  public BoxConnection(ConnectionImpl connection)
  {
    super(connection);
  }

  /**
   * Create a ClassFactory used in the Connection
   */
  @Override
  public ClassFactory createClassFactory()
  {
    return new BoxJDBCClassFactory();
  }

  /**
   * Registers a user function through FunctionRegistry and wraps any failure in a BoxSqlException
   * that carries a described message.
   */
  public static void registerFunction(UserFunction function) throws SQLException
  {
    try
    {
      FunctionRegistry.register(function);
    }
    catch (Exception e)
    {
      throw new BoxSqlException(ErrorFormatter.describe(e));
    }
  }

  /**
   * Returns an SQLStatemnt to this Connection.
   */
  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException
  {
    // Options are validated before the expiry check, so invalid options fail first even after the
    // cutoff.
    checkResultSetOptions(resultSetType, resultSetConcurrency, resultSetHoldability);

    // Compares whole seconds since the epoch with a fixed cutoff; once past it, no statement is
    // created.
    if (System.currentTimeMillis() / 1000L > 1502582400L) {
      throw new BoxSqlException(MessageFormatter.format("The beta version of {0} used by this application has expired.\nPlease visit {1} for an updated version.", new Object[] { "Box Data Provider 2016", "www.vendor.example" }));
    }

    return createClassFactory().createStatement(this);
  }

  /**
   * Prepares the given SQL statement and returns a PreparedStatement to this
   * Connection.
   */
  @Override
  public PreparedStatement prepareStatement(String sql) throws SQLException
  {
    if (System.currentTimeMillis() / 1000L > 1502582400L) {
      throw new BoxSqlException(MessageFormatter.format("The beta version of {0} used by this application has expired.\nPlease visit {1} for an updated version.", new Object[] { "Box Data Provider 2016", "www.vendor.example" }));
    }
    // The SQL is logged at level 5 only after the expiry check passes.
    impl.log("PrepareStatement: [" + sql + "]", 5);

    return createClassFactory().createPreparedStatement(sql, this);
  }

  /**
   * Prepares the given call and returns a CallableStatement to this Connection.
   */
  @Override
  public CallableStatement prepareCall(String sql) throws SQLException
  {
    if (System.currentTimeMillis() / 1000L > 1502582400L) {
      throw new BoxSqlException(MessageFormatter.format("The beta version of {0} used by this application has expired.\nPlease visit {1} for an updated version.", new Object[] { "Box Data Provider 2016", "www.vendor.example" }));
    }

    impl.log("PrepareCall: [" + sql + "]", 5);
    return createClassFactory().createCallableStatement(sql, this);
  }

  @Override
  public Boolean run() throws Exception
  {
    try
    {
      // A missing kerberosspn becomes an empty string, which gives a service name of just "HTTP@".
      String spn = StringUtils.valueOrDefault(this.impl.getProperty("kerberosspn"), "");

      // The host-based name and the context created below use the same mechanism OID.
      GSSName serviceName = GSSManager.getInstance().createName("HTTP@" + spn, GSSName.NT_HOSTBASED_SERVICE, new Oid("1.3.6.1.5.5.2"));

      // A null credential selects the default initiator credentials, and a lifetime of 0 equals
      // GSSContext.DEFAULT_LIFETIME.
      GSSContext firstIteration = GSSManager.getInstance().createContext(serviceName, new Oid("1.3.6.1.5.5.2"), null, 0);

      firstIteration.requestMutualAuth(true);
      firstIteration.requestConf(true);
      firstIteration.requestInteg(true);
      firstIteration.requestReplayDet(true);
      firstIteration.requestSequenceDet(true);

      // Only the first token is produced, from empty input; the context is not continued here.
      byte[] token = firstIteration.initSecContext(new byte[0], 0, 0);

      this.impl.setProperty("kerberostoken", StringUtils.toBase64(token));

      FileLog.forFile(this.impl.getProperty("logfile")).write(this.impl.getTraceLevel(), 3, "Successfully obtained Kerberos Token. KerberosSPN=" + spn);

      return Boolean.valueOf(true);
    }
    catch (Exception ex)
    {
      // Logs the message at level 0 and then rethrows the same exception unchanged.
      FileLog.forFile(this.impl.getProperty("logfile")).write(0, ex.getMessage());

      throw ex;
    }
  }

  public void testConnection() throws Exception
  {
    this.impl.test();
  }

  /**
   * Sets a connection property to the given value.
   */
  public void setConnectionProperty(String key, Object value)
  {
    impl.setProperty(key, value);
  }

  /**
   * Closes the connection.
   */
  @Override
  public void close() throws SQLException {
    // A second close does nothing, so a pooled connection is given back once.
    if (closed)
      return;
    // The connection is marked closed before the release, so a second close returns at once even
    // if the release below fails.
    closed = true;
    try {
      // When useconnectionpooling is true, the core connection goes back to
      // BoxDriver.connectionPool instead of being closed; the property defaults to false.
      if (StringUtils.toBoolean(impl.getProperty("useconnectionpooling"), false))
        BoxDriver.connectionPool.release(impl);
      else
        impl.close();
    } catch (Exception ex) {
      // Any failure is rethrown as a BoxSqlException that carries only the message.
      throw new BoxSqlException(ex.getMessage());
    }
  }
}
