/*
 * Result set that builds its metadata from the result's columns on the first request and caches
 * it.
 */
package cdata.jdbc.box;

import LorvaNia.QueryResult;
import LorvaNia.EntityQueryResult;
import LorvaNia.ConnectionContext;
import LorvaNia.EntityInstance;
import LorvaNia.BoxSqlException;
import LorvaNia.ErrorFormatter;
import LorvaNia.ResultSetImpl;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class BoxResultSet extends ResultSetImpl implements ResultSet
{
	  private ResultSetMetaData metaData;

	  BoxResultSet(QueryResult result, ConnectionContext connection) throws SQLException {
	    super(result, connection);
	  }

	  @Override
	  public ResultSetMetaData getMetaData() throws SQLException {
	    if (this.metaData == null)
	      try {
	        EntityInstance instance = null;
	        // Only entity-backed results supply an EntityInstance; other results pass null to the
	        // metadata factory.
	        if ((this.result instanceof EntityQueryResult)) {
	          instance = ((EntityQueryResult)this.result).getEntity();
	        }
	        this.metaData = this.connection.createClassFactory().createResultSetMetaData(this.connection, this.result.getColumns(), instance);
	      }
	      catch (Exception ex)
	      {
	        // A failure leaves metaData null, so the next call tries again.
	        throw new BoxSqlException(ErrorFormatter.describe(ex));
	      }
	    return this.metaData;
	  }
}
