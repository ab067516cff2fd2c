/*
 * Result-set metadata built from the connection, the column array and an optional entity instance;
 * its package-private constructor keeps code outside the package from creating it.
 */
package cdata.jdbc.box;

import LorvaNia.Column;
import LorvaNia.ConnectionContext;
import LorvaNia.ResultSetMetaDataImpl;
import LorvaNia.EntityInstance;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class BoxResultSetMetaData extends ResultSetMetaDataImpl implements ResultSetMetaData {

	BoxResultSetMetaData(ConnectionContext connection, Column[] columns,
			EntityInstance instance) throws SQLException {
		super(connection, columns, instance);
	}
}
