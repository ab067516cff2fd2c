/*
 * Reads one SQL statement into a ParsedSql. The constructor splits the whole text into tokens,
 * ending with a single END token. parse then picks a statement reader by the first keyword. Each
 * reader builds its node in the shared statement field, and a recursive descent (expression, and,
 * comparison, additive, term, primary) builds expression nodes, each tied to the current statement
 * by own. Each ? is recorded in parameters in text order. parseSelect saves and restores statement
 * and the select-list flags, so a parenthesised SELECT can nest inside another statement.
 */
package LorvaNia;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the SQL that ParsedSql.parse takes: SELECT (one table, WHERE, LIMIT, aggregates), INSERT,
 * UPDATE, DELETE, EXEC or {call}, CREATE TABLE and DROP TABLE. Keywords ignore case; identifiers
 * may be quoted with [], "" or ``; strings use '' and double a quote inside.
 */
class SqlParser {
	/**
	 * END is only ever the last token, and next never moves past it, so peek always has a token to
	 * return.
	 */
	private static final int END = 0, IDENT = 1, QUOTED = 2, STRING = 3, NUMBER = 4, SYMBOL = 5;
	/**
	 * None of these can be an unquoted column name or an implicit alias, but the same word in [],
	 * "" or `` can.
	 */
	private static final Set<String> RESERVED = new HashSet<String>( Arrays.asList(
			"SELECT", "FROM", "WHERE", "AND", "OR", "LIMIT", "AS", "VALUES", "SET", "NULL" ) );
	private static final Set<String> AGGREGATES = new HashSet<String>( Arrays.asList(
			"COUNT", "SUM", "MIN", "MAX", "AVG" ) );
	/**
	 * The two-character operators here come from the tokenizer as single symbols.
	 */
	private static final List<String> COMPARISONS = Arrays.asList( "=", "!=", "<>", "<", "<=", ">", ">=" );

	/**
	 * start and end are offsets into sql, with end exclusive; for strings and quoted names, text
	 * holds the content without its quotes.
	 */
	private static class Token {
		int kind;
		String text;
		int start;
		int end;
	}

	private final String sql;
	private final List<Token> tokens = new ArrayList<Token>();
	/**
	 * Index of the next unread token.
	 */
	private int pos;
	private final List<ValueExpression> parameters = new ArrayList<ValueExpression>();
	/** The statement being read: it owns the nodes made. */
	private EntityInstance statement;
	/** Reading a select list (outside an aggregate's argument)? */
	private boolean inSelectList;
	/**
	 * True while reading an aggregate's argument, so columns there do not count as bare.
	 */
	private boolean inAggregate;
	/**
	 * Set once the current select list holds * or a column outside any aggregate.
	 */
	private boolean bareColumn;

	SqlParser( String sql ) throws ApiException {
		// Null reads as empty text, which tokenizes to END alone, so parse fails with "expected
		// SELECT, ... but found the end of the statement".
		this.sql = sql == null ? "" : sql;
		tokenize();
	}

	ParsedSql parse() throws ApiException {
		SqlStatementType type;
		// SELECT is only peeked here, because parseSelect expects the keyword itself; subqueries
		// reach parseSelect the same way.
		if( isKeyword( "SELECT" ) ) {
			type = SqlStatementType.SELECT;
			statement = parseSelect();
		} else if( acceptKeyword( "INSERT" ) ) {
			type = SqlStatementType.INSERT;
			parseInsert();
		} else if( acceptKeyword( "UPDATE" ) ) {
			type = SqlStatementType.UPDATE;
			parseUpdate();
		} else if( acceptKeyword( "DELETE" ) ) {
			type = SqlStatementType.DELETE;
			statement = new DeleteStatement();
			expectKeyword( "FROM" );
			statement.table = tableReference();
			parseWhere();
		} else if( acceptKeyword( "EXEC" ) ) {
			type = SqlStatementType.EXEC;
			parseExec();
		} else if( acceptSymbol( "{" ) ) {
			type = SqlStatementType.EXEC;
			parseCall();
		} else if( acceptKeyword( "CREATE" ) ) {
			type = SqlStatementType.CREATE_TABLE;
			parseCreate();
		} else if( acceptKeyword( "DROP" ) ) {
			type = SqlStatementType.DROP_TABLE;
			statement = new DropTableStatement();
			expectKeyword( "TABLE" );
			statement.table = tableReference();
		} else {
			throw error( "SELECT, INSERT, UPDATE, DELETE, EXEC, CREATE or DROP" );
		}
		// A trailing semicolon is optional; anything after the statement (or after the semicolon)
		// is an error.
		acceptSymbol( ";" );
		if( peek().kind != END )
			throw error( "the end of the statement" );
		return new ParsedSql( type, statement, parameters );
	}

	//region Statements

	private SelectStatement parseSelect() throws ApiException {
		expectKeyword( "SELECT" );
		// Outer state is saved so that a subquery inside a WHERE or select list builds its own
		// nodes, and the outer statement resumes afterwards.
		EntityInstance outer = statement;
		boolean outerInSelectList = inSelectList, outerBareColumn = bareColumn;
		SelectStatement s = new SelectStatement();
		statement = s;
		bareColumn = false;
		do {
			// Token index of the column's start, used for its default name.
			int start = pos;
			ComplexInstance c;
			if( acceptSymbol( "*" ) ) {
				c = own( new ColumnReference( "*" ) );
				bareColumn = true;
			} else {
				inSelectList = true;
				c = expression();
				inSelectList = false;
			}
			// A column keeps its own name; any other expression is named by its source text as
			// written, so SELECT a+1 FROM t names the column "a+1".
			String name = c instanceof ColumnReference ? ((ColumnReference)c).getName() : text( start );
			// An alias comes after AS, or right after the column as a quoted name or unreserved
			// word: in SELECT a b FROM t the column is named b, while FROM, being reserved, is
			// never taken as an alias.
			if( acceptKeyword( "AS" ) )
				name = identifier( "an alias" );
			else if( peek().kind == QUOTED || (peek().kind == IDENT && !RESERVED.contains( peek().text.toUpperCase() )) )
				name = identifier( "an alias" );
			s.columns.add( c );
			s.columnNames.add( name );
		} while( acceptSymbol( "," ) );
		if( s.isAggregate() && bareColumn )
			throw new ApiException( "ParseException", "A select list with an aggregate (COUNT, SUM, MIN, MAX, AVG) can hold no column outside an aggregate, as there is no GROUP BY." );

		expectKeyword( "FROM" );
		s.table = tableReference();
		parseWhere();
		if( acceptKeyword( "LIMIT" ) ) {
			// One to nine digits, so parseInt cannot overflow; 10.5 is rejected because NUMBER
			// tokens may contain dots.
			if( peek().kind != NUMBER || !peek().text.matches( "\\d{1,9}" ) )
				throw error( "a number of rows" );
			s.limit = Integer.parseInt( next().text );
		}
		statement = outer;
		inSelectList = outerInSelectList;
		bareColumn = outerBareColumn;
		return s;
	}

	private void parseWhere() throws ApiException {
		if( acceptKeyword( "WHERE" ) ) {
			// Kept so that the error points at the condition's first token.
			Token start = peek();
			ComplexInstance c = expression();
			if( !(c instanceof ConditionExpression) )
				throw new ApiException( "ParseException", "Malformed SQL statement: WHERE needs a condition, such as a = b, at position {0}.", start.start + 1 );
			statement.where = (ConditionExpression)c;
		}
	}

	private void parseInsert() throws ApiException {
		statement = new InsertStatement();
		expectKeyword( "INTO" );
		statement.table = tableReference();
		List<String> names = new ArrayList<String>();
		expectSymbol( "(" );
		do {
			names.add( identifier( "a column name" ) );
		} while( acceptSymbol( "," ) );
		expectSymbol( ")" );
		expectKeyword( "VALUES" );
		expectSymbol( "(" );
		// Values pair with the column names by position: with (a, b) VALUES (1, 2, 3), i reaches 2
		// before the third value is read and fails; VALUES (1) leaves i = 1 < 2 and also fails.
		int i = 0;
		do {
			if( i == names.size() )
				throw error( "[)] (more values than columns)" );
			statement.getParameters().add( new Parameter( names.get( i++ ), value() ) );
		} while( acceptSymbol( "," ) );
		if( i < names.size() )
			throw error( "[,] (more columns than values)" );
		expectSymbol( ")" );
	}

	private void parseUpdate() throws ApiException {
		statement = new UpdateStatement();
		// UPDATE names its table right after the keyword.
		statement.table = tableReference();
		expectKeyword( "SET" );
		do {
			String name = identifier( "a column name" );
			expectSymbol( "=" );
			statement.getParameters().add( new Parameter( name, value() ) );
		} while( acceptSymbol( "," ) );
		parseWhere();
	}

	/** EXEC name [[@]arg = value | value], ... */
	private void parseExec() throws ApiException {
		statement = new ExecStatement();
		statement.table = tableReference();
		// EXEC name with no arguments.
		if( peek().kind == END || isSymbol( ";" ) )
			return;
		do {
			String name = null;
			// A leading quoted name or word other than NULL is an argument name and must be
			// followed by =, so @id = 5 binds argument id; anything else is a positional value
			// with a null name.
			if( peek().kind == QUOTED || (peek().kind == IDENT && !isKeyword( "NULL" )) ) {
				name = identifier( "an argument name" );
				if( name.startsWith( "@" ) )
					name = name.substring( 1 );
				expectSymbol( "=" );
			}
			statement.getParameters().add( new Parameter( name, value() ) );
		} while( acceptSymbol( "," ) );
	}

	/** {call name[(value, ...)]} */
	private void parseCall() throws ApiException {
		statement = new ExecStatement();
		expectKeyword( "CALL" );
		statement.table = tableReference();
		// No parentheses and empty () both give a call with no arguments.
		if( acceptSymbol( "(" ) && !acceptSymbol( ")" ) ) {
			do {
				statement.getParameters().add( new Parameter( null, value() ) );
			} while( acceptSymbol( "," ) );
			expectSymbol( ")" );
		}
		expectSymbol( "}" );
	}

	private void parseCreate() throws ApiException {
		CreateTableStatement s = new CreateTableStatement();
		statement = s;
		expectKeyword( "TABLE" );
		if( acceptKeyword( "IF" ) ) {
			expectKeyword( "NOT" );
			expectKeyword( "EXISTS" );
			s.ifNotExists = true;
		}
		s.table = tableReference();
		expectSymbol( "(" );
		do {
			ColumnDefinition c = new ColumnDefinition();
			c.name = identifier( "a column name" );
			// The type is lowercased; VARCHAR(50) gives columnSize "50", DECIMAL(10,2) gives
			// columnSize "10" and scale "2", both kept as text.
			c.dataType = identifier( "a data type" ).toLowerCase();
			c.nullable = true;
			if( acceptSymbol( "(" ) ) {
				c.columnSize = number( "a column size" );
				if( acceptSymbol( "," ) )
					c.scale = number( "a scale" );
				expectSymbol( ")" );
			}
			// NOT NULL, NULL and DEFAULT may come in any order and repeat; the last one of each
			// kind wins.
			while( true ) {
				if( acceptKeyword( "NOT" ) ) {
					expectKeyword( "NULL" );
					c.nullable = false;
				} else if( acceptKeyword( "NULL" ) ) {
					c.nullable = true;
				} else if( acceptKeyword( "DEFAULT" ) ) {
					SqlValue d = value().getValue();
					c.defaultValue = d == null ? null : d.asString( null );
				} else {
					break;
				}
			}
			s.columns.add( c );
		} while( acceptSymbol( "," ) );
		expectSymbol( ")" );
	}

	/**
	 * Reads up to three dot-separated parts; a.b.c gives (a, b, c), b.c gives (null, b, c) and c
	 * gives (null, null, c). After three parts any further dot is left for the caller, which then
	 * fails.
	 */
	private TableReference tableReference() throws ApiException {
		List<String> parts = new ArrayList<String>();
		do {
			parts.add( identifier( "a table name" ) );
		} while( parts.size() < 3 && acceptSymbol( "." ) );
		int n = parts.size();
		return new TableReference( n > 2 ? parts.get( 0 ) : null, n > 1 ? parts.get( n - 2 ) : null, parts.get( n - 1 ) );
	}

	//endregion

	//region Expressions

	/** OR, then AND, then comparisons, then + -, then * / %. */
	private ComplexInstance expression() throws ApiException {
		ComplexInstance left = and();
		while( acceptKeyword( "OR" ) ) {
			ComplexInstance right = and();
			// Each loop folds into left, so a OR b OR c becomes (a OR b) OR c.
			left = compose( new BinaryExpression( LogicalOperator.Or, left, right ), left, right );
		}
		return left;
	}

	private ComplexInstance and() throws ApiException {
		ComplexInstance left = comparison();
		while( acceptKeyword( "AND" ) ) {
			ComplexInstance right = comparison();
			left = compose( new BinaryExpression( LogicalOperator.And, left, right ), left, right );
		}
		return left;
	}

	private ComplexInstance comparison() throws ApiException {
		ComplexInstance left = additive();
		if( peek().kind == SYMBOL && COMPARISONS.contains( peek().text ) ) {
			String operator = next().text;
			ComplexInstance right = additive();
			left = compose( new ComparisonExpression( operator, left, right ), left, right );
		}
		return left;
	}

	private ComplexInstance additive() throws ApiException {
		ComplexInstance left = term();
		while( isSymbol( "+" ) || isSymbol( "-" ) ) {
			// Left-associative: a - b - c is read as (a - b) - c.
			ArithmeticOperator op = next().text.equals( "+" ) ? ArithmeticOperator.PLUS : ArithmeticOperator.MINUS;
			ComplexInstance right = term();
			left = compose( new ArithmeticExpression( op, left, right ), left, right );
		}
		return left;
	}

	private ComplexInstance term() throws ApiException {
		ComplexInstance left = primary();
		while( isSymbol( "*" ) || isSymbol( "/" ) || isSymbol( "%" ) ) {
			String s = next().text;
			ArithmeticOperator op = s.equals( "*" ) ? ArithmeticOperator.MULTIPLY
					: s.equals( "/" ) ? ArithmeticOperator.DIVIDE : ArithmeticOperator.MODULUS;
			ComplexInstance right = primary();
			left = compose( new ArithmeticExpression( op, left, right ), left, right );
		}
		return left;
	}

	private ComplexInstance primary() throws ApiException {
		Token t = peek();
		// A leading minus goes to value, which takes it only before a number, so -x fails with
		// "expected a value or ?".
		if( t.kind == STRING || t.kind == NUMBER || isSymbol( "?" ) || isSymbol( "-" ) || isKeyword( "NULL" ) )
			return value();
		if( acceptSymbol( "(" ) ) {
			ComplexInstance e;
			if( isKeyword( "SELECT" ) ) {
				parseSelect();
				e = own( new SubqueryExpression() );
			} else {
				e = expression();
			}
			expectSymbol( ")" );
			return e;
		}
		// Quoted names are never treated as reserved, so [FROM] can name a column.
		if( t.kind != QUOTED && (t.kind != IDENT || RESERVED.contains( t.text.toUpperCase() )) )
			throw error( "a value, a column or an expression" );
		next();
		// Only an unquoted word directly followed by ( is a function call.
		if( t.kind == IDENT && acceptSymbol( "(" ) )
			return functionCall( t );

		String name = t.text;
		// In a qualified name only the last part is kept: t.a becomes the column a.
		while( acceptSymbol( "." ) )
			name = identifier( "a column name" );
		// Only columns in a select list and outside an aggregate are bare; columns in WHERE are
		// not.
		if( inSelectList && !inAggregate )
			bareColumn = true;
		return own( new ColumnReference( name ) );
	}

	/** After the name and "(". */
	private ComplexInstance functionCall( Token name ) throws ApiException {
		String upper = name.text.toUpperCase();
		if( AGGREGATES.contains( upper ) ) {
			// SUM(MAX(a)) fails because inAggregate is set, and WHERE COUNT(*) > 1 fails because
			// inSelectList is false.
			if( !inSelectList || inAggregate )
				throw new ApiException( "ParseException", "Malformed SQL statement: {0} is allowed only in a select list, and not inside another aggregate (position {1}).", upper, name.start + 1 );
			ComplexInstance argument = null;
			// COUNT(*) keeps a null argument; any other argument is read with inAggregate set, so
			// its columns are not flagged as bare.
			if( !("COUNT".equals( upper ) && acceptSymbol( "*" )) ) {
				inAggregate = true;
				argument = expression();
				inAggregate = false;
			}
			expectSymbol( ")" );
			AggregateExpression a = own( new AggregateExpression( upper, argument ) );
			((SelectStatement)statement).aggregates.add( a );
			return a;
		}

		// Any other function is looked up by its name as written, and its arguments are full
		// expressions.
		UserFunction function = FunctionRegistry.get( name.text );
		if( function == null )
			throw new ApiException( "ParseException", "Malformed SQL statement: unknown function [{0}] at position {1}.", name.text, name.start + 1 );
		List<ComplexInstance> arguments = new ArrayList<ComplexInstance>();
		if( !acceptSymbol( ")" ) ) {
			do {
				arguments.add( expression() );
			} while( acceptSymbol( "," ) );
			expectSymbol( ")" );
		}
		return own( new FunctionCall( function, arguments ) );
	}

	/** A literal string or number (with -), NULL or ?. */
	private ValueExpression value() throws ApiException {
		Token t = peek();
		SqlValue v;
		// A placeholder has no value until it is bound; its place in parameters gives its order
		// among the ? marks.
		if( acceptSymbol( "?" ) ) {
			ValueExpression p = own( new ValueExpression( null ) );
			parameters.add( p );
			return p;
		} else if( t.kind == STRING ) {
			v = new SqlValue( ValueType.STRING, t.text );
		} else if( t.kind == NUMBER ) {
			v = new SqlValue( ValueType.NUMBER, t.text );
		} else if( isSymbol( "-" ) && tokens.get( pos + 1 ).kind == NUMBER ) {
			// This steps past the minus. The shared next() below consumes the number.
			next();
			v = new SqlValue( ValueType.NUMBER, "-" + peek().text );
		} else if( isKeyword( "NULL" ) ) {
			v = SqlValue.nullValue();
		} else {
			throw error( "a value or ?" );
		}
		next();
		return own( new ValueExpression( v ) );
	}

	/** Checks the node's two children (ComplexInstance.validateChild) and owns it. */
	private ComplexInstance compose( ComplexInstance node, ComplexInstance left, ComplexInstance right ) throws ApiException {
		node.validateChild( left );
		node.validateChild( right );
		return own( node );
	}

	/**
	 * Owned by whatever statement is current, which for a subquery is its own SelectStatement.
	 */
	private <T extends ComplexInstance> T own( T node ) {
		node.owner = statement;
		return node;
	}

	//endregion

	//region Tokens

	private void tokenize() throws ApiException {
		int i = 0, n = sql.length();
		while( true ) {
			while( i < n && Character.isWhitespace( sql.charAt( i ) ) )
				i++;
			Token t = new Token();
			t.start = i;
			if( i >= n ) {
				t.kind = END;
				t.text = "";
				t.end = i;
				tokens.add( t );
				return;
			}
			char c = sql.charAt( i );
			// _ and @ count as letters, so @id is one identifier.
			if( Character.isLetter( c ) || c == '_' || c == '@' ) {
				while( i < n && (Character.isLetterOrDigit( sql.charAt( i ) ) || sql.charAt( i ) == '_' || sql.charAt( i ) == '@') )
					i++;
				t.kind = IDENT;
				t.text = sql.substring( t.start, i );
			} else if( Character.isDigit( c ) || (c == '.' && i + 1 < n && Character.isDigit( sql.charAt( i + 1 ) )) ) {
				while( i < n && (Character.isDigit( sql.charAt( i ) ) || sql.charAt( i ) == '.') )
					i++;
				t.kind = NUMBER;
				t.text = sql.substring( t.start, i );
				try {
					new BigDecimal( t.text );
				} catch( NumberFormatException x ) {
					throw new ApiException( "ParseException", "Malformed SQL statement: [{0}] at position {1} is not a number.", t.text, t.start + 1 );
				}
			} else if( c == '\'' || c == '[' || c == '"' || c == '`' ) {
				// A doubled closing quote stands for one quote character: 'it''s' gives it's. In
				// brackets the first ] always closes, so [a]]b] ends at "a", and the next ] fails
				// as an unexpected character.
				char close = c == '[' ? ']' : c;
				StringBuilder text = new StringBuilder();
				i++;
				while( true ) {
					if( i >= n )
						throw new ApiException( "ParseException", "Malformed SQL statement: the {0} that starts at position {1} is not closed.", c == '\'' ? "string" : "quoted name", t.start + 1 );
					char d = sql.charAt( i++ );
					if( d == close ) {
						if( i < n && sql.charAt( i ) == close && close != ']' ) {
							i++;
						} else {
							break;
						}
					}
					text.append( d );
				}
				t.kind = c == '\'' ? STRING : QUOTED;
				t.text = text.toString();
			} else {
				// Two-character operators are checked first, so <= becomes one token, not <
				// followed by =.
				String two = i + 1 < n ? sql.substring( i, i + 2 ) : "";
				if( two.equals( "!=" ) || two.equals( "<>" ) || two.equals( "<=" ) || two.equals( ">=" ) )
					i += 2;
				else if( "=<>+-*/%(),.;?{}".indexOf( c ) >= 0 )
					i++;
				else
					throw new ApiException( "ParseException", "Malformed SQL statement: unexpected character [{0}] at position {1}.", c, i + 1 );
				t.kind = SYMBOL;
				t.text = sql.substring( t.start, i );
			}
			t.end = i;
			tokens.add( t );
		}
	}

	private Token peek() {
		return tokens.get( pos );
	}

	/**
	 * At the end of the statement this keeps returning END rather than moving past it.
	 */
	private Token next() {
		Token t = tokens.get( pos );
		if( t.kind != END )
			pos++;
		return t;
	}

	private boolean isKeyword( String keyword ) {
		return peek().kind == IDENT && peek().text.equalsIgnoreCase( keyword );
	}

	private boolean acceptKeyword( String keyword ) {
		if( !isKeyword( keyword ) )
			return false;
		pos++;
		return true;
	}

	private void expectKeyword( String keyword ) throws ApiException {
		if( !acceptKeyword( keyword ) )
			throw error( keyword );
	}

	private boolean isSymbol( String symbol ) {
		return peek().kind == SYMBOL && peek().text.equals( symbol );
	}

	private boolean acceptSymbol( String symbol ) {
		if( !isSymbol( symbol ) )
			return false;
		pos++;
		return true;
	}

	private void expectSymbol( String symbol ) throws ApiException {
		if( !acceptSymbol( symbol ) )
			throw error( "[" + symbol + "]" );
	}

	/**
	 * Only the token kind is checked, so a reserved word is accepted wherever a name is expected,
	 * as in INSERT INTO from (...).
	 */
	private String identifier( String what ) throws ApiException {
		if( peek().kind != IDENT && peek().kind != QUOTED )
			throw error( what );
		return next().text;
	}

	private String number( String what ) throws ApiException {
		if( peek().kind != NUMBER )
			throw error( what );
		return next().text;
	}

	/** The SQL text from the token at start to the last token read. */
	private String text( int start ) {
		// Cuts the raw SQL text, so quotes and spacing stay as written. At least one token must
		// have been read since start.
		return sql.substring( tokens.get( start ).start, tokens.get( pos - 1 ).end );
	}

	/**
	 * The found part shows the token's raw text with its quotes, and the position is 1-based.
	 */
	private ApiException error( String expected ) {
		Token t = peek();
		String found = t.kind == END ? "the end of the statement" : "[" + sql.substring( t.start, t.end ) + "]";
		return new ApiException( "ParseException", "Malformed SQL statement: expected {0} but found {1} at position {2}.", expected, found, t.start + 1 );
	}

	//endregion
}
