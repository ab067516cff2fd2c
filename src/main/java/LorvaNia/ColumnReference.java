package LorvaNia;

/**
 * A column named in an expression, read from the current row of the statement's context. In a
 * select list, * stands for every column.
 */
public class ColumnReference extends ComplexInstance {
	private final String name;

	public ColumnReference( String name ) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean isEvaluable() {
		return getContext() != null;
	}

	@Override
	public SqlValue evaluate() {
		RowContext context = getContext();
		if( context == null )
			throw new IllegalStateException( "There is no row to read the column [" + name + "] from." );
		return context.getColumnValue( name );
	}
}
