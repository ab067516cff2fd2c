package LorvaNia;

import java.util.Hashtable;
import java.util.List;

/**
 * Prepares a statement for evaluation against the columns of its table.
 */
public class ExpressionBinder {

	/**
	 * Binds the values (when given) to the statement's ? parameters and checks that each plain
	 * column of the select list is a column of the table; gives the statement back.
	 */
	public static ParsedSql bind( ParsedSql pq, Hashtable tableMap, List<ParameterBinding> params ) throws ApiException {
		if( params != null ) {
			for( ParameterBinding p : params )
				pq.setParameter( p.getIndex(), p.getValue() );
		}
		SelectStatement s = pq.getSelect();
		ColumnCatalog columns = (ColumnCatalog)tableMap.get( s.getTableName().toLowerCase() );
		for( ComplexInstance c : s.getColumns() ) {
			if( c instanceof ColumnReference && FilterUtils.findColumn( ((ColumnReference)c).getName(), columns ) == null )
				throw new ApiException( "ExecuteException", "Column [{0}] was not found.", ((ColumnReference)c).getName() );
		}
		return pq;
	}
}
