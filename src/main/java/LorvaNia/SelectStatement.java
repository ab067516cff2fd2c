package LorvaNia;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECT: the expressions of the select list with their names, the table, WHERE and LIMIT. With an
 * aggregate in the list the result is one row: call accumulate() for each row, then evaluate the
 * columns.
 */
public class SelectStatement extends EntityInstance {
	final List<ComplexInstance> columns = new ArrayList<ComplexInstance>();
	final List<String> columnNames = new ArrayList<String>();
	final List<AggregateExpression> aggregates = new ArrayList<AggregateExpression>();
	int limit = -1;

	/** The select list; * is a ColumnReference named "*" until expandAll replaces it. */
	public List<ComplexInstance> getColumns() {
		return columns;
	}

	/** The name of each column: its alias, else the column's name, else the expression's text. */
	public List<String> getColumnNames() {
		return columnNames;
	}

	/** The LIMIT, or -1 when there is none. */
	public int getLimit() {
		return limit;
	}

	public boolean isAggregate() {
		return !aggregates.isEmpty();
	}

	/** Replaces each * of the select list with the given columns. */
	public void expandAll( String[] tableColumns ) {
		for( int i = columns.size() - 1; i >= 0; i-- ) {
			ComplexInstance c = columns.get( i );
			if( c instanceof ColumnReference && "*".equals( ((ColumnReference)c).getName() ) ) {
				columns.remove( i );
				columnNames.remove( i );
				for( int j = tableColumns.length - 1; j >= 0; j-- ) {
					ColumnReference r = new ColumnReference( tableColumns[j] );
					r.owner = this;
					columns.add( i, r );
					columnNames.add( i, tableColumns[j] );
				}
			}
		}
	}

	/** A new context starts a new evaluation: the aggregates start empty. */
	@Override
	public void setContext( RowContext context ) {
		super.setContext( context );
		for( AggregateExpression a : aggregates )
			a.reset();
	}

	/** Adds the context's current row to the aggregates. */
	public void accumulate() {
		for( AggregateExpression a : aggregates )
			a.accumulate();
	}
}
