package LorvaNia;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

/**
 * The result of a SELECT over rows held in memory: the select list evaluated for each row (the
 * statement's context is an EvaluationContext), or one row of aggregates over them all, up to the
 * LIMIT.
 */
public class RowListResult extends QueryResult {

	private final List<JsonObject> rows;
	private final SelectStatement select;
	private final EvaluationContext context;
	private final Column[] columns;
	private final int limit;
	private Object[] current;
	private Object[] aggregateRow;
	private int position = -1;

	/** @param columns the result's columns; null to take them from the select list */
	public RowListResult( List<JsonObject> rows, SelectStatement select, ConnectionImpl database, Column[] columns ) throws ApiException {
		this.rows = rows;
		this.select = select;
		this.context = (EvaluationContext)select.getContext();
		this.limit = select.isAggregate() ? 1 : select.getLimit();
		if( select.isAggregate() ) {
			try {
				for( JsonObject row : rows ) {
					context.setRow( row );
					select.accumulate();
				}
				aggregateRow = evaluateRow();
			} catch( RuntimeException x ) {
				throw new ApiException( "ExecuteException", x.getMessage() );
			}
		}
		this.columns = columns != null ? columns : makeColumns();
		database.trace( "In-memory result of " + rows.size() + " rows", 5 );
	}

	@Override
	public Column[] getColumns() {
		return columns;
	}

	@Override
	public boolean next() throws Exception {
		int count = aggregateRow != null ? 1 : rows.size();
		if( limit >= 0 )
			count = Math.min( count, limit );
		if( position + 1 >= count ) {
			position = count;
			current = null;
			return false;
		}
		position++;
		if( aggregateRow != null ) {
			current = aggregateRow;
		} else {
			context.setRow( rows.get( position ) );
			try {
				current = evaluateRow();
			} catch( RuntimeException x ) {
				throw new ApiException( "ExecuteException", x.getMessage() );
			}
		}
		return true;
	}

	@Override
	public Object getValue( int column ) throws Exception {
		if( current == null )
			throw new ApiException( "ExecuteException", "There is no current row." );
		return current[column];
	}

	private Object[] evaluateRow() {
		List<ComplexInstance> exprs = select.getColumns();
		Object[] values = new Object[exprs.size()];
		for( int i = 0; i < values.length; i++ ) {
			Column c = tableColumn( exprs.get( i ) );
			values[i] = toJdbc( exprs.get( i ).evaluate(), c == null ? Types.VARCHAR : c.getType() );
		}
		return values;
	}

	/** A plain column's value as its type gives it: INTEGER an Integer, BIGINT a Long, a date a Timestamp. */
	private static Object toJdbc( SqlValue v, int sqlType ) {
		Object o = v.getObject();
		if( o instanceof DateValue )
			return new Timestamp( ((DateValue)o).getTime() );
		if( o instanceof BigDecimal && sqlType == Types.INTEGER )
			return ((BigDecimal)o).intValue();
		if( o instanceof BigDecimal && sqlType == Types.BIGINT )
			return ((BigDecimal)o).longValue();
		return o;
	}

	private Column tableColumn( ComplexInstance c ) {
		return c instanceof ColumnReference ? FilterUtils.findColumn( ((ColumnReference)c).getName(), new ColumnCatalog( context.getColumns() ) ) : null;
	}

	/** A plain column keeps its table column's type; an aggregate or other expression the type of its value. */
	private Column[] makeColumns() {
		List<String> names = select.getColumnNames();
		Column[] result = new Column[names.size()];
		for( int i = 0; i < result.length; i++ ) {
			Column c = tableColumn( select.getColumns().get( i ) );
			Object v = aggregateRow != null ? aggregateRow[i] : null;
			int type = c != null ? c.getType() : v instanceof Number ? Types.DECIMAL : Types.VARCHAR;
			result[i] = new Column( names.get( i ), type, c != null ? c.getSize() : SchemaUtils.defaultSize( type ) );
		}
		return result;
	}
}
