package LorvaNia;

import java.util.List;

/**
 * A parsed SQL statement, with the ? parameters it takes. Values are bound to the parameters, never
 * written into the SQL text.
 */
public class ParsedSql {
	private final SqlStatementType type;
	private final EntityInstance statement;
	private final List<ValueExpression> parameters;
	private String text;

	ParsedSql( SqlStatementType type, EntityInstance statement, List<ValueExpression> parameters ) {
		this.type = type;
		this.statement = statement;
		this.parameters = parameters;
	}

	/** Parses one statement; SQL that does not parse throws an ApiException that says why. */
	public static ParsedSql parse( String sql ) throws ApiException {
		ParsedSql parsed = new SqlParser( sql ).parse();
		parsed.text = sql;
		return parsed;
	}

	/** The SQL text it was parsed from. */
	public String getText() {
		return text;
	}

	public SqlStatementType getType() {
		return type;
	}

	public boolean isSelect() {
		return SqlStatementType.SELECT == type;
	}

	public SelectStatement getSelect() {
		return statement instanceof SelectStatement ? (SelectStatement)statement : null;
	}

	public InsertStatement getInsert() {
		return statement instanceof InsertStatement ? (InsertStatement)statement : null;
	}

	public UpdateStatement getUpdate() {
		return statement instanceof UpdateStatement ? (UpdateStatement)statement : null;
	}

	public DeleteStatement getDelete() {
		return statement instanceof DeleteStatement ? (DeleteStatement)statement : null;
	}

	public ExecStatement getExec() {
		return statement instanceof ExecStatement ? (ExecStatement)statement : null;
	}

	public CreateTableStatement getCreateTable() {
		return statement instanceof CreateTableStatement ? (CreateTableStatement)statement : null;
	}

	public DropTableStatement getDropTable() {
		return statement instanceof DropTableStatement ? (DropTableStatement)statement : null;
	}

	/** The number of ? in the statement. */
	public int getParameterCount() {
		return parameters.size();
	}

	/**
	 * Binds a value to the index-th ? (from 1), typed as SqlValue.of types it.
	 */
	public void setParameter( int index, Object value ) throws ApiException {
		if( index < 1 || index > parameters.size() )
			throw new ApiException( "ExecuteException", "The parameter index {0} is out of range; the statement has {1} parameters.", index, parameters.size() );
		parameters.get( index - 1 ).setValue( SqlValue.of( value ) );
	}
}
