package LorvaNia;

/**
 * An expression whose value is true, false or null: a comparison, or conditions joined by AND or
 * OR.
 */
public abstract class ConditionExpression extends ComplexInstance {

	/** TRUE, FALSE, or null for an unknown (NULL) value. */
	static Boolean truth( SqlValue value ) {
		if( ValueType.NULL == value.getType() )
			return null;
		else if( value.getData() instanceof Boolean )
			return (Boolean)value.getData();
		else
			return StringUtils.toBoolean( value.asString( "" ), false );
	}

	static SqlValue valueOf( Boolean truth ) {
		return truth == null ? SqlValue.nullValue() : new SqlValue( ValueType.BOOLEAN, truth );
	}
}
