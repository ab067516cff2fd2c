/*
 * Parameter metadata for callable statements, built from a CallableMetadata by the class factory;
 * all behaviour is inherited.
 */
package cdata.jdbc.box;

import LorvaNia.CallableMetadata;
import LorvaNia.CallableParameterMetaDataImpl;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class BoxCallableParameterMetaData extends CallableParameterMetaDataImpl implements ParameterMetaData {

	public BoxCallableParameterMetaData(CallableMetadata callableMetadata)
			throws SQLException {
		super(callableMetadata);
	}

}
