package cdata.jdbc.box;

import LorvaNia.ConnectionContext;
import LorvaNia.CallableStatementImpl;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * Built by BoxJDBCClassFactory for BoxConnection.prepareCall; all behaviour is inherited from
 * CallableStatementImpl.
 */
public class BoxCallableStatement extends CallableStatementImpl implements CallableStatement {
	
	/*
	 * Construct a BoxCallableStatement from the Connection context and the command string
	 */
	public BoxCallableStatement(String command, ConnectionContext connection) throws SQLException {
		super(command, connection);
	}

}
