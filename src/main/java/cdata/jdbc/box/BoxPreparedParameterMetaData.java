/*
 * Parameter metadata for prepared statements, sized by the parameter count; all behaviour is
 * inherited.
 */
package cdata.jdbc.box;

import LorvaNia.PreparedParameterMetaDataImpl;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class BoxPreparedParameterMetaData extends PreparedParameterMetaDataImpl implements ParameterMetaData {
	
	public BoxPreparedParameterMetaData(int parameterCount)
			throws SQLException {
		super(parameterCount);
	}

}
