package LorvaNia;

/**
 * A statement on one table (or procedure): its table, its WHERE condition and its parameters (the
 * values of INSERT and of UPDATE's SET, the arguments of EXEC). Its expressions read column
 * values from the context given with setContext.
 */
public class EntityInstance {
	TableReference table;
	ConditionExpression where;
	private final ParameterList parameters = new ParameterList();
	private RowContext context;

	public TableReference getTable() {
		return table;
	}

	public String getTableName() {
		return table.getName();
	}

	/** The WHERE condition, or null. */
	public ConditionExpression getWhere() {
		return where;
	}

	public ParameterList getParameters() {
		return parameters;
	}

	public RowContext getContext() {
		return context;
	}

	public void setContext( RowContext context ) {
		this.context = context;
	}
}
