/*
 * Tests ODataSchemaBuilder, which writes a model document for one table into the response stream,
 * with the Collaborations script as the table. collaborations() builds a RequestContext holding
 * that operation as a frame plus the odata inputs the builder reads. parse() loads what was
 * written and xpath() queries it through local-name(), so namespaces do not matter. Most failures
 * come back as an error form written to the stream, while a missing table name is thrown.
 */
package LorvaNia;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;

public class ODataSchemaBuilderTest
{
	/**
	 * Each test gets its own instance and so its own buffer.
	 */
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	@After
	public void clearContext()
	{
		// The current context is set through ContextProvider and outlives the test, so it is
		// cleared to keep one test's context out of the next.
		ContextProvider.setCurrent(null);
	}

	private RequestContext collaborations(String sharepoint) throws Exception
	{
		OperationInfo info = new OperationInfo("Collaborations");
		info.parseString(RsbScriptCatalog.forBox().getScript("Collaborations.rsd"));
		RequestContext ctx = new RequestContext();
		ctx.state.frames.push(new ContextFrame(info));
		ctx.responseStream = out;
		DataItem input = ctx.getInput();
		input.add("odata:table", "Collaborations");
		input.add("odata:title", "Collaborations");
		input.add("odata:appname", "Box");
		input.add("odata:link", "http://localhost/api.rsc/Collaborations");
		// The sharepoint option is a comma-separated list of name:value pairs.
		if (sharepoint != null) input.add("odata:sharepoint", sharepoint);
		return ctx;
	}

	private static String xpath(Document doc, String expr) throws Exception
	{
		// evaluate returns the string value, so a count comes back as text such as 1.
		return XPathFactory.newInstance().newXPath().evaluate(expr, doc);
	}

	private Document parse() throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void generateSchemaWritesTheModelOfATable() throws Exception
	{
		RequestContext ctx = collaborations(null);
		new ODataSchemaBuilder().generateSchema(ctx);
		Document doc = parse();
		assertEquals("attachment; filename=Collaborations.ect", ctx.getItem("_httpheaders").get("Content-Disposition"));
		assertEquals("Id", xpath(doc, "//*[local-name()='Identifier']/@Name"));
		assertEquals("1", xpath(doc, "count(//*[local-name()='Identifier'])"));
		assertEquals("http://localhost/api.rsc/", xpath(doc, "//*[local-name()='Property'][@Name='ODataServiceUrl']"));
		String[][] methods = { { "ReadAll", "/Collaborations?$top=@LimitCollaborationss" }, { "ReadSpecific", "/Collaborations(Id='@Id')" },
			{ "Create", "/Collaborations" }, { "Update", "/Collaborations(Id='@Id')" }, { "Delete", "/Collaborations(Id='@Id')" } };
		for (String[] m : methods)
		{
			assertEquals(m[1], xpath(doc, "//*[local-name()='Method'][@Name='" + m[0] + "Collaborations']/*/*[@Name='ODataEntityUrl']"));
		}
		// ReadAll gets a default limit of 500.
		assertEquals("500", xpath(doc, "//*[local-name()='DefaultValue'][@MethodInstanceName='ReadAllCollaborations']"));
		// A datetime column is described by the nullable DateTime type name of .NET.
		assertEquals("System.Nullable`1[System.DateTime]", xpath(doc, "//*[@Name='CreateCollaborations']//*[local-name()='TypeDescriptor'][@Name='CreatedAt']/@TypeName"));
	}

	@Test
	public void writeErrorWritesTheErrorForm() throws Exception
	{
		RequestContext ctx = new RequestContext();
		ctx.responseStream = out;
		new ODataSchemaBuilder().writeError(ctx, new ApiException("rsb:code", "It failed."));
		assertEquals("rsb:ecode::rsb:code,rsb:emessage::It failed.", out.toString("UTF-8"));
	}

	@Test
	public void aComparisonColumnAddsAFilterOnThatColumn() throws Exception
	{
		// The operation != is written as the OData operator ne, the filter is appended to the
		// ReadAll URL, and the value becomes the default of the Comparison parameter.
		new ODataSchemaBuilder().generateSchema(collaborations("comparisoncolumn:Status,comparisonoperation:!=,comparisonvalue:accepted"));
		Document doc = parse();
		String readAll = "//*[local-name()='Method'][@Name='ReadAllCollaborations']";
		assertEquals("/Collaborations?$top=@LimitCollaborationss&$filter=@Comparison", xpath(doc, readAll + "/*/*[@Name='ODataEntityUrl']"));
		assertEquals("Status", xpath(doc, readAll + "//*[@Name='ComparisonFilter']/@FilterField"));
		assertEquals("Status ne '@Comparison'", xpath(doc, readAll + "//*[@Name='ODataFilterUrl']"));
		assertEquals("accepted", xpath(doc, readAll + "//*[local-name()='TypeDescriptor'][@Name='Comparison']//*[local-name()='DefaultValue']"));
	}

	@Test
	public void aComparisonColumnWithoutOperationGivesTheErrorForm() throws Exception
	{
		new ODataSchemaBuilder().generateSchema(collaborations("comparisoncolumn:Status"));
		// Nothing is thrown; the missing option is reported in the error form under the code
		// GetSharePointSchema.
		assertEquals("rsb:ecode::GetSharePointSchema,rsb:emessage::ComparisonOperation is required.", out.toString("UTF-8"));
	}

	@Test
	public void aTableNameIsRequired() throws Exception
	{
		try
		{
			new ODataSchemaBuilder().generateSchema(new RequestContext());
			fail();
		}
		catch (ApiException e)
		{
			assertEquals("The table must have a table name.", e.getMessage());
		}
	}

	@Test
	public void theNamedOperationTheAccountAndTheSettingsAreUsed() throws Exception
	{
		RequestContext ctx = collaborations("authmode:Credentials,targetapplicationid:BoxApp");
		// The operation is moved from the frame stack to the named operations, so the builder can
		// only find it through _opname.
		ctx.state.operations.put("collab", ((ContextFrame) ctx.state.frames.pop()).getOperation());
		ctx.getInput().add("_opname", "collab");
		// The service path carries the account segment @acme, which then appears in the service
		// URL.
		ContextProvider.setCurrent(new ServiceContext(new ServicePath("/svc", "/svc/@acme/Collaborations", new HashMap<String, String>(), new HashMap<String, String>())));
		new ODataSchemaBuilder().generateSchema(ctx);
		Document doc = parse();
		assertEquals("Id", xpath(doc, "//*[local-name()='Identifier']/@Name"));
		assertEquals("http://localhost/api.rsc/@acme/", xpath(doc, "//*[local-name()='Property'][@Name='ODataServiceUrl']"));
		// The authmode and targetapplicationid options become the authentication mode and single
		// sign-on application id properties.
		assertEquals("Credentials", xpath(doc, "//*[local-name()='Property'][@Name='ODataServiceAuthenticationMode']"));
		assertEquals("BoxApp", xpath(doc, "//*[local-name()='Property'][@Name='SsoApplicationId']"));
	}
}
