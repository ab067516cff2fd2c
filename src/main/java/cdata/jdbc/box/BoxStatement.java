/*
 * Plain statement bound to a connection context and created by the class factory; it adds nothing
 * to BaseStatement.
 */
package cdata.jdbc.box;

import LorvaNia.ConnectionContext;
import LorvaNia.BaseStatement;

import java.sql.SQLException;
import java.sql.Statement;

public class BoxStatement extends BaseStatement implements Statement {

	/**
	 * Constructs a Statement from Connection context.
	 *
	 */
	public BoxStatement(ConnectionContext connection) throws SQLException {
		super(connection);
	}
	
}
