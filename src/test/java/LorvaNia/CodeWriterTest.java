/*
 * Checks the code writer that turns parsed page markup into source text. The language name chooses
 * the writer class, and path helpers derive package and class names. Declared variables get
 * numbered names until they are released, and options are read from a JSON resolver with a
 * fallback default. The first test drives a whole emit sequence and compares the text, so the
 * order of its append, indent and newLine calls fixes the expected layout.
 */
package LorvaNia;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class CodeWriterTest
{
	private static final String NL = StringUtils.NEW_LINE;

	@Test
	public void defaultWriterBuildsCodeText() throws Exception
	{
		// An empty language name gives the default writer, whose context variable is named ctx, as
		// the expected text shows.
		CodeWriter w = CodeWriter.forLanguage("");
		// The proxy answers every handler call with null, so parsing the markup only fills the
		// parser and reports to nothing.
		ParseHandler ignore = (ParseHandler) Proxy.newProxyInstance(ParseHandler.class.getClassLoader(), new Class<?>[] { ParseHandler.class }, (o, m, a) -> null);
		InfoParser parser = new InfoParser(ignore, ignore);
		parser.parse("<rsb:set attr=\"a\" xmlns:rsb=\"urn:rsb\"/>");
		String item = w.declareVariable("item");
		w.appendComment("set a").newLine();
		w.append("if (x)").newLine().append("{").newLine().indent();
		// appendQuoted escapes the quotes and cuts the string after the newline escape. It
		// continues on a new line, with a plus sign indented two steps deeper than the statement;
		// endStatement adds the semicolon and line end.
		w.appendFormatted("{0}.put({1}, ", w.getContext(), item).appendQuoted("say \"hi\"\nbye").append(")").endStatement();
		// The node covers the first 17 characters of the parsed markup, which are written as a
		// comment with their quotes escaped.
		w.appendExpression(new ExpressionNode(parser, 0, 17)).newLine().outdent().append("}");
		assertEquals("//set a" + NL
				+ "if (x)" + NL
				+ "{" + NL
				+ "  ctx.put(item, \"say \\\"hi\\\"\\n\"" + NL
				+ "    + \"bye\");" + NL
				+ "  //<rsb:set attr=\\\"a\\\"" + NL
				+ "}", w.toString());
	}

	@Test
	public void languagesAreChosenByNameAndAnUnknownOneIsRefused() throws Exception
	{
		assertTrue(CodeWriter.forLanguage("asp.net") instanceof AspNetCodeWriter);
		assertTrue(CodeWriter.forLanguage("jsp") instanceof JspCodeWriter);
		try
		{
			CodeWriter.forLanguage("php");
			fail();
		}
		catch (ApiException e)
		{
			assertEquals("Unsupported compile language: php.", e.getMessage());
		}
		try
		{
			// ASPX also gives the ASP.NET writer, and unsupported() puts the feature name into its
			// refusal.
			CodeWriter.forLanguage("ASPX").unsupported("include keyword");
			fail();
		}
		catch (ApiException e)
		{
			assertEquals("The include keyword is not support in ASP.NET.", e.getMessage());
		}
	}

	@Test
	public void pathsGivePackageAndClassNames() throws Exception
	{
		// Directory parts become package parts under a leading sample segment, with dashes turned
		// into underscores, and the file name is dropped. Backslashes also separate parts, and a
		// parent-directory step is left out. The class name is the file name with its dot made an
		// underscore.
		assertEquals("sample.a.b_c", CodeWriter.toPackageName("a/b-c/f.x"));
		assertEquals("x", CodeWriter.toPackagePath("..\\x\\f.x", true));
		assertEquals("page_rsb", CodeWriter.toClassName("dir/page.rsb"));
	}

	@Test(expected = ApiException.class)
	public void anEmptyFileNameHasNoClassName() throws Exception
	{
		CodeWriter.toClassName("/");
	}

	@Test
	public void variablesAreNumberedWhileDeclaredAndUnknownAfterRelease() throws Exception
	{
		CodeWriter w = CodeWriter.forLanguage("jsp");
		// ctx is already taken when the writer starts, so the first declaration is numbered 1.
		// Each release returns the name it frees, and once both are released ctx cannot be found
		// until it is declared again.
		assertEquals("ctx1", w.declareContext());
		assertEquals("ctx1", w.releaseContext());
		assertEquals("ctx", w.releaseContext());
		try
		{
			w.appendContext();
			fail();
		}
		catch (ApiException e)
		{
			assertEquals("Cannot find variable named: ctx.", e.getMessage());
		}
		assertEquals("ctx", w.declareContext());
	}

	@Test
	public void optionsComeFromTheResolverOrTheDefault() throws Exception
	{
		CodeWriter w = CodeWriter.forLanguage("");
		// Without a resolver the default is returned. Through the resolver, TRUE in capitals reads
		// as true, yes reads as false, and an empty string falls back to the default.
		assertTrue(w.getBooleanOption("debug", true));
		JsonObject resolver = new JsonObject();
		resolver.addString("debug", "yes");
		resolver.addString("strict", "TRUE");
		resolver.addString("name", "");
		w.setResolver(resolver);
		assertFalse(w.getBooleanOption("debug", true));
		assertTrue(w.getBooleanOption("strict", false));
		assertEquals("dflt", w.getStringOption("name", "dflt"));
	}
}
