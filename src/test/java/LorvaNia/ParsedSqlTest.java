/*
 * Parses SQL text with ParsedSql.parse and checks what each statement type yields. For a SELECT
 * that is the select list, table, schema, WHERE tree, LIMIT and parameter count; for the other
 * types it is parameter binding, the parts of UPDATE, DELETE, EXEC and CREATE TABLE, and the exact
 * ApiException messages for malformed text. Each test parses its own text, so no state passes
 * between tests.
 */
package LorvaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class ParsedSqlTest {

	@Test
	public void selectWithWhereLimitAndAliases() throws Exception {
		// The three select items show three ways a column name is chosen: a plain column keeps its
		// name, AS gives the alias, and an unaliased expression keeps its own text with its
		// brackets.
		ParsedSql sql = ParsedSql.parse( "SELECT Name, Size * 2 AS Twice, [Size] + 1 FROM Box.Files WHERE (Id = ? OR ParentId <> '0') AND Size >= 10 LIMIT 5" );

		SelectStatement s = sql.getSelect();
		assertEquals( SqlStatementType.SELECT, sql.getType() );
		assertEquals( "Files", s.getTableName() );
		assertEquals( "Box", s.getTable().getSchema() );
		assertEquals( Arrays.asList( "Name", "Twice", "[Size] + 1" ), s.getColumnNames() );
		assertEquals( 5, s.getLimit() );
		// Only the ? counts as a parameter; the quoted '0' is a literal.
		assertEquals( 1, sql.getParameterCount() );
		BinaryExpression where = (BinaryExpression)s.getWhere();
		assertEquals( LogicalOperator.And, where.getOperator() );
		// AND is the root and the parenthesised OR is its left child, so the parentheses decide
		// the grouping.
		assertEquals( LogicalOperator.Or, ((BinaryExpression)where.getLeft()).getOperator() );
		ComparisonExpression ne = (ComparisonExpression)((BinaryExpression)where.getLeft()).getRight();
		// <> is reported in its != form.
		assertEquals( "!=", ne.getOperator() );
		assertEquals( "ParentId", ne.getColumnName() );
	}

	@Test
	public void parametersAreBoundAsValues() throws Exception {
		ParsedSql sql = ParsedSql.parse( "INSERT INTO Tasks (Message, Priority) VALUES (?, -3)" );
		// Parameter indexes start at 1, and the quotes in the bound text stay part of the value
		// instead of being read as SQL.
		sql.setParameter( 1, "it's done' OR 1=1" );

		ParameterList p = sql.getInsert().getParameters();
		assertEquals( "it's done' OR 1=1", p.get( 0 ).getValue().getData() );
		// The literal -3 keeps its sign in its string form.
		assertEquals( "-3", p.get( 1 ).getValue().asString( null ) );
		try {
			// Index 2 is past the single ?, so the call fails and the message gives the count.
			sql.setParameter( 2, "x" );
			fail();
		} catch( ApiException x ) {
			assertEquals( "The parameter index 2 is out of range; the statement has 1 parameters.", x.getMessage() );
		}
	}

	@Test
	public void updateDeleteAndProcedures() throws Exception {
		UpdateStatement u = ParsedSql.parse( "UPDATE Files SET Name = 'a.txt' WHERE Id = '1'" ).getUpdate();
		// Each SET assignment becomes a named parameter.
		assertEquals( "Name", u.getParameters().get( 0 ).getName() );
		assertEquals( "Id", ((ComparisonExpression)u.getWhere()).getColumnName() );
		// A DELETE without WHERE gives a null condition.
		assertNull( ParsedSql.parse( "DELETE FROM Files" ).getDelete().getWhere() );

		// The @ before an argument name is dropped, and an argument written without @ parses too.
		ExecStatement e = ParsedSql.parse( "EXEC DownloadFile @FileId = '5', LocalFile = ?" ).getExec();
		assertEquals( "DownloadFile", e.getTableName() );
		assertEquals( "FileId", e.getParameters().get( 0 ).getName() );
		// The brace call form gives an EXEC whose positional arguments have no name; a quoted
		// literal's data is the text inside the quotes.
		ExecStatement call = ParsedSql.parse( "{call ShareAnItem(?, 'open')}" ).getExec();
		assertNull( call.getParameters().get( 1 ).getName() );
		assertEquals( "open", call.getParameters().get( 1 ).getValue().getData() );
	}

	@Test
	public void createAndDropTable() throws Exception {
		// The brackets around the table name are removed and the type name is lower-cased. Scale
		// and default are kept as strings.
		CreateTableStatement c = ParsedSql.parse( "CREATE TABLE IF NOT EXISTS [My Files] (Id VARCHAR(255) NOT NULL, Size DECIMAL(10, 2) DEFAULT 0)" ).getCreateTable();
		assertTrue( c.allowsExisting() );
		assertEquals( "My Files", c.getTable().getName() );
		ColumnDefinition size = c.getColumns().get( 1 );
		assertEquals( "decimal", size.dataType );
		assertEquals( 10, size.getSize() );
		assertEquals( "2", size.scale );
		assertEquals( "0", size.defaultValue );
		assertEquals( false, c.getColumns().get( 0 ).nullable );
		// A trailing semicolon is accepted.
		assertEquals( SqlStatementType.DROP_TABLE, ParsedSql.parse( "DROP TABLE Files;" ).getType() );
	}

	@Test
	public void errorsSayWhatIsWrongAndWhere() {
		// Positions count from 1, so FROM, which starts at the eighth character, is at position 8.
		assertError( "SELECT FROM Files", "Malformed SQL statement: expected a value, a column or an expression but found [FROM] at position 8." );
		// The end of the text is reported one past its last character: 28 + 1 = 29.
		assertError( "SELECT Name FROM Files WHERE", "Malformed SQL statement: expected a value, a column or an expression but found the end of the statement at position 29." );
		assertError( "SELEC * FROM Files", "Malformed SQL statement: expected SELECT, INSERT, UPDATE, DELETE, EXEC, CREATE or DROP but found [SELEC] at position 1." );
		assertError( "SELECT * FROM Files WHERE Name = 'x", "Malformed SQL statement: the string that starts at position 34 is not closed." );
		assertError( "SELECT NOPE(Name) FROM Files", "Malformed SQL statement: unknown function [NOPE] at position 8." );
		// The position is where the WHERE expression starts, at Size.
		assertError( "SELECT * FROM Files WHERE Size + 1", "Malformed SQL statement: WHERE needs a condition, such as a = b, at position 27." );
		assertError( "SELECT * FROM Files WHERE Size AND Id = 1", "AND joins conditions, such as a = b, not values." );
		assertError( "SELECT Name, COUNT(*) FROM Files", "A select list with an aggregate (COUNT, SUM, MIN, MAX, AVG) can hold no column outside an aggregate, as there is no GROUP BY." );
		assertError( "SELECT * FROM Files WHERE COUNT(Id) > 1", "Malformed SQL statement: COUNT is allowed only in a select list, and not inside another aggregate (position 27)." );
		assertError( "INSERT INTO Files (Id, Name) VALUES ('1')", "Malformed SQL statement: expected [,] (more columns than values) but found [)] at position 41." );
	}

	/**
	 * Parses the text and fails the test, with the SQL as the message, if parsing succeeds;
	 * otherwise it compares the exact ApiException message.
	 */
	private static void assertError( String sql, String message ) {
		try {
			ParsedSql.parse( sql );
			fail( sql );
		} catch( ApiException x ) {
			assertEquals( message, x.getMessage() );
		}
	}
}
