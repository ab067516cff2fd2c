package cdata.jdbc.box;

import LorvaNia.ConnectionContext;
import LorvaNia.PreparedStatementImpl;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Built by BoxConnection.prepareStatement through the class factory; all behaviour comes from
 * PreparedStatementImpl.
 */
public class BoxPreparedStatement extends PreparedStatementImpl implements PreparedStatement {

	/**
	 * Constructs a PreparedStatement from the Connection context and the SQL command. 
	 *
	 */
	public BoxPreparedStatement(String command, ConnectionContext connection) throws SQLException {
		super(command, connection);
	}

}
