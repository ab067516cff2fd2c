/*
 * Tests how OperationInfo reads an operation's description, from the scripts of
 * RsbScriptCatalog.forBox(), from a file, or from inline XML, and what it does with it. Table
 * scripts bind a request through buildRequest and operation scripts through prepareOutput; both
 * check names, single values, listed values and required inputs, raising ApiException with the
 * messages asserted here. writeResponse describes the operation in the format set on the request,
 * or as plain rows when none is set. The helpers turn that output back into text, XML or a JSON
 * check.
 */
package LorvaNia;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class OperationInfoTest {

	private static OperationInfo read(String script) throws Exception {
		// The operation name is the script name up to its first dot, COLLABORATIONS.RSD giving
		// COLLABORATIONS, and it is the name the error messages below quote.
		OperationInfo info = new OperationInfo(script.substring(0, script.indexOf('.')));
		info.parseString(RsbScriptCatalog.forBox().getScript(script));
		return info;
	}

	private static OperationInfo parse(String name, String text) {
		OperationInfo info = new OperationInfo(name);
		info.parseString(text);
		return info;
	}

	/**
	 * Columns match by exact, case-sensitive name; an unknown name fails the test through the
	 * AssertionError.
	 */
	private static ColumnDefinition column(Vector columns, String name) {
		for (Object c : columns) {
			if (((ColumnDefinition) c).name.equals(name)) return (ColumnDefinition) c;
		}
		throw new AssertionError("no column " + name);
	}

	private static String text(InputStream in) throws Exception {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static Document xml(String s) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
	}

	// Reduces strings, literals, then arrays and objects to 0 until nothing is left to reduce.
	private static boolean isJson(String s) {
		// Example: {"a":[1,true]} becomes {0:[0,0]} after these two passes, then the loop reduces
		// [0,0] to 0 and {0:0} to 0.
		s = s.replaceAll("\"(?:\\\\.|[^\"\\\\])*\"", "0").replaceAll("true|false|null|-?\\d+(\\.\\d+)?", "0");
		String before;
		do {
			before = s;
			s = s.replaceAll("\\[\\s*(0(\\s*,\\s*0)*)?\\s*\\]", "0").replaceAll("\\{\\s*(0\\s*:\\s*0(\\s*,\\s*0\\s*:\\s*0)*)?\\s*\\}", "0");
		} while (!s.equals(before));
		// The input counts as JSON only when a single 0 is left once surrounding space is trimmed.
		return s.trim().equals("0");
	}

	private static String respond(OperationInfo info, String format) throws Exception {
		RequestContext rc = new RequestContext();
		// writeResponse puts the formatted description in rc.request.content, which is read back
		// as UTF-8.
		rc.request.format = format;
		info.writeResponse(rc);
		return text(rc.request.content);
	}

	@Test
	public void everyScriptReadsIntoItsDescription() throws Exception {
		for (String name : RsbScriptCatalog.forBox().getScriptNames()) {
			OperationInfo info = read(name);
			assertFalse(name, info.title.isEmpty());
			assertFalse(name, info.description.isEmpty());
			int declared = info.attributes.size() + info.getInputs().size() + info.getOutputs().size();
			// SYS_CONNECT.RSD is the one script allowed to declare nothing.
			assertTrue(name, declared > 0 || name.equals("SYS_CONNECT.RSD"));
		}

		OperationInfo collaborations = read("COLLABORATIONS.RSD");
		assertEquals(12, collaborations.attributes.size());
		assertTrue(column(collaborations.attributes, "Id").key);
		assertEquals(Arrays.asList("group", "user"), column(collaborations.attributes, "AccessibleByType").values);

		OperationInfo share = read("SHAREANITEM.RSB");
		assertEquals("Share An Item", share.title);
		assertEquals(6, share.getInputs().size());
		assertEquals(8, share.getOutputs().size());
		ColumnDefinition access = column(share.getInputs(), "Access");
		assertEquals("Access property of the shared link.", access.description);
		// The word null is one of the listed values, held as a plain string.
		assertEquals(Arrays.asList("open", "company", "collaborators", "null"), access.values);
		assertEquals("open", access.defaultValue);
	}

	@Test
	public void aScriptIsReadFromAFileOfTheLocationFolder() throws Exception {
		java.io.File file = java.io.File.createTempFile("Collaborations", ".rsd");
		file.deleteOnExit();
		// A byte order mark is put in front, so the title only reads correctly if parseFile skips
		// it.
		java.nio.file.Files.write(file.toPath(), ("\uFEFF" + RsbScriptCatalog.forBox().getScript("COLLABORATIONS.RSD")).getBytes(StandardCharsets.UTF_8));
		OperationInfo info = new OperationInfo("Collaborations");
		info.parseFile(file.getPath());
		assertEquals("Collaborations", info.title);
		assertEquals(12, info.attributes.size());
		assertEquals(3, info.getInputs().size());
	}

	@Test
	public void columnsCarryTypeKeyReadonlyRequiredValuesAndOtherProperties() throws Exception {
		OperationInfo files = read("FILES.RSD");
		ColumnDefinition size = column(files.attributes, "Size");
		assertEquals("integer", size.dataType);
		assertTrue(size.readOnly);
		assertFalse(size.required);
		// Extra column properties are kept under lower-case keys.
		assertEquals("size_range", size.otherProperties.get("urlname"));
		assertEquals("true", size.otherProperties.get("sizerangecolumn"));
		assertEquals("query", column(files.attributes, "SearchTerms").otherProperties.get("urlname"));
		ColumnDefinition name = column(files.attributes, "Name");
		assertTrue(name.required);
		assertFalse(name.readOnly);
		// A column with no list of values has null, not an empty list.
		assertNull(name.values);

		ColumnDefinition itemType = column(read("COMMENTS.RSD").attributes, "ItemType");
		assertEquals(Arrays.asList("file", "comment"), itemType.values);
		assertEquals("item/type", itemType.otherProperties.get("xpath"));
		assertEquals("Item_Type", itemType.otherProperties.get("outputname"));

		// a column declared without a type is a string
		assertEquals("string", column(read("SYS_TABLES.RSD").attributes, "TableName").dataType);
		assertEquals("datetime", column(read("USERS.RSD").attributes, "CreatedAt").dataType);
	}

	@Test
	public void buildRequestBindsTheRequestAndRefusesAValueOutsideTheValues() throws Exception {
		OperationInfo info = read("COLLABORATIONS.RSD");
		RequestContext rc = new RequestContext();
		DataItem request = new DataItem("request");
		// The name matches its column regardless of case, and the bound item uses the column's own
		// spelling.
		request.add("accessiblebytype", "user");
		request.add("FolderId", "5");
		DataItem bound = info.buildRequest(request, rc);
		assertEquals("user", bound.get("AccessibleByType"));
		assertEquals("5", bound.get("FolderId"));
		// A column the request leaves out is not bound at all.
		assertNull(bound.get("Role"));
		assertEquals("Collaborations", rc.getInfoItem().get("rss:title"));
		// Binding also fills the info item with the operation's title and a link.
		assertEquals("?@html", rc.getInfoItem().get("rss:link"));

		request.set("AccessibleByType", "robot");
		try {
			info.buildRequest(request, new RequestContext());
			fail();
		}
		catch (ApiException e) {
			assertEquals("rsb:info_check", e.getCode());
			assertEquals("The data table COLLABORATIONS expects one of the following as a value for the attribute 'AccessibleByType'. The eligible values are: group, user", e.getMessage());
		}
	}

	@Test
	public void buildRequestRefusesBadNamesRepeatedValuesUnsafeValuesAndMissingInputs() throws Exception {
		// The first name comes from the decoded entity &lt;, the third value looks like a script
		// tag and is refused because validate is on, and the fourth request has no Table at all.
		String[][] cases = {
			{ "<rsb:info xmlns:rsb='urn:r'><attr name='a&lt;b'/></rsb:info>", "x", "Info could not be processed. An invalid attribute name 'a<b' was used." },
			{ "<rsb:info xmlns:rsb='urn:r'><attr name='Status'/></rsb:info>", "twice", "The data table T expects a single value for the attribute 'Status'. More than one value was provided." },
			{ "<rsb:info xmlns:rsb='urn:r' validate='true'><attr name='Status'/></rsb:info>", "<SCRIPT >alert(1)", "Invalid input for attribute Status to operation T." },
			{ "<rsb:info xmlns:rsb='urn:r'><input name='Table' required='true'/></rsb:info>", "x", "The attribute Table is required by T." },
		};
		for (String[] c : cases) {
			DataItem request = new DataItem("request");
			request.add("Status", c[1]);
			// The twice case adds a second value so that Status has two.
			if (c[1].equals("twice")) request.add("Status", "again");
			try {
				// fail sits inside the try but throws an AssertionError, which the catch for
				// ApiException does not take.
				parse("T", c[0]).buildRequest(request, new RequestContext());
				fail(c[2]);
			}
			catch (ApiException e) {
				assertEquals(c[2], e.getMessage());
			}
		}
	}

	@Test
	public void buildRequestTakesPostedJsonAndTheKeyOfTheODataPath() throws Exception {
		OperationInfo info = read("COLLABORATIONS.RSD");
		RequestContext rc = new RequestContext();
		rc.getInfoItem().add("odata:path", "Collaborations('7')");
		// The posted JSON body is bound like request values, and the key in the OData path
		// Collaborations('7') is stored under odatapath:Id, Id being the key column.
		rc.getInfoItem().add("json:postdata", "{\"Status\":\"accepted\",\"@odata.type\":\"x\",\"item\":{\"id\":\"1\"},\"Role\":\"editor\"}");
		DataItem bound = info.buildRequest(new DataItem("request"), rc);
		assertEquals("accepted", bound.get("Status"));
		assertEquals("editor", bound.get("Role"));
		assertEquals("7", rc.getInfoItem().get("odatapath:Id"));
		// Binding from the OData path also turns on the FormatAsEntry option of the request.
		assertTrue(OptionUtils.hasOption("FormatAsEntry", rc.request));
	}

	@Test
	public void prepareOutputBindsInputsWithTheirDefaultsAndChecksThem() throws Exception {
		OperationInfo token = read("GETOAUTHACCESSTOKEN.RSB");
		RequestContext rc = new RequestContext();
		DataItem request = new DataItem("request");
		request.add("Verifier", "v1");
		DataItem bound = token.prepareOutput(request, rc);
		// AuthMode was not supplied, so it takes its default WEB.
		assertEquals("WEB", bound.get("AuthMode"));
		assertEquals("v1", bound.get("Verifier"));
		assertNull(bound.get("Scope"));
		assertEquals("GetOAuthAccessToken", rc.getInfoItem().get("rss:title"));

		// CLI is not one of APP and WEB, so the next binding is refused.
		request.add("AuthMode", "CLI");
		try {
			token.prepareOutput(request, new RequestContext());
			fail();
		}
		catch (ApiException e) {
			assertEquals("The operation GETOAUTHACCESSTOKEN expects one of the following as a value for the attribute AuthMode'. The eligible values are: APP, WEB.", e.getMessage());
		}
		try {
			// With nothing supplied, the required input OAuthRefreshToken is missing.
			read("REFRESHOAUTHACCESSTOKEN.RSB").prepareOutput(new DataItem("request"), new RequestContext());
			fail();
		}
		catch (ApiException e) {
			assertEquals("The attribute OAuthRefreshToken is required by REFRESHOAUTHACCESSTOKEN.", e.getMessage());
		}
	}

	@Test
	public void prepareOutputPutsTheNamespacesOnTheOutputItem() throws Exception {
		OperationInfo info = parse("T", "<rsb:info xmlns:rsb='urn:r'><ns prefix='a' name='urn:a'/></rsb:info>");
		RequestContext rc = new RequestContext();
		info.prepareOutput(new DataItem("request"), rc);
		assertEquals("urn:a", rc.getOutputItem().namespaces.get("a"));
		// The namespace's prefix also becomes the output item's default prefix.
		assertEquals("a", rc.getOutputItem().defaultPrefix);
	}

	@Test
	public void everyFormatGivesAWellFormedDocumentForEveryScript() throws Exception {
		for (String name : RsbScriptCatalog.forBox().getScriptNames()) {
			OperationInfo info = read(name);
			// Each of these formats must parse as one XML document.
			for (String format : new String[] { "wsdl", "googlegadgetinfo", "iqy", "infoxml", "phoneinfo" }) {
				assertNotNull(name + " " + format, xml(respond(info, format)).getDocumentElement());
			}
			assertNotNull(name, xml(info.toInfoXml()).getDocumentElement());
			assertNotNull(name, xml(info.toRsbXml()).getDocumentElement());
			assertTrue(name, isJson(respond(info, "info-j")));
			// The info-j format writes exactly what toJson returns.
			assertEquals(info.toJson(), respond(info, "info-j"));
			assertTrue(name, respond(info, "infocon").contains(" Usage Info "));
		}
		String json = read("COLLABORATIONS.RSD").toJson();
		assertTrue(json.startsWith("{\"name\":\"Collaborations\","));
		// The values array is written with a space after its colon.
		assertTrue(json.contains("{\"name\":\"AccessibleByType\",\"description\":\"The type of the entity of Accessible_By_Id.\",\"alias\":\"\",\"key\":false,\"type\":\"string\",\"values\": [\"group\",\"user\"]}"));
	}

	@Test
	public void thePlainRowsDescribeTheOperationItsColumnsAndInputs() throws Exception {
		RequestContext rc = new RequestContext();
		read("COLLABORATIONS.RSD").writeResponse(rc);
		// Without a format, one summary row comes first, then one row per each of the 12 columns
		// and each of the 3 inputs, so rows 1 to 12 are columns and 13 to 15 inputs.
		assertEquals(1 + 12 + 3, rc.rows.size());
		assertEquals("summary", rc.rows.get(0).get("info:type"));
		DataItem id = rc.rows.get(1);
		assertEquals("Id", id.get("info:name"));
		assertEquals("true", id.get("info:iskey"));
		// Extra column properties appear under the other: prefix.
		assertEquals("ID", id.get("other:outputname"));
		assertEquals(Arrays.asList("group", "user"), rc.rows.get(11).getValues("info:value", false));
		assertEquals("input", rc.rows.get(13).get("info:type"));

		OperationInfo share = read("SHAREANITEM.RSB");
		// In output mode only the 8 output rows are written, with no summary row.
		share.setMode(OperationInfo.MODE_OUTPUT);
		rc = new RequestContext();
		share.writeResponse(rc);
		assertEquals(8, rc.rows.size());
		assertEquals("output", rc.rows.get(0).get("info:type"));
	}

	@Test
	public void theWorkbookQueryPostsTheNamesOfItsParameters() throws Exception {
		RequestContext rc = new RequestContext();
		rc.request.format = "iqy";
		rc.getRequestItem().add("Scope", "root_readwrite");
		read("GETOAUTHACCESSTOKEN.RSB").writeResponse(rc);
		String book = text(rc.request.content);
		assertTrue(book.startsWith("<?xml version='1.0'?>"));

		Document doc = xml(book);
		HashSet<String> parameters = new HashSet<String>();
		for (int i = 0; i < doc.getElementsByTagName("Parameter").getLength(); i++) {
			// The parameter name is read from the second child node of each Parameter element.
			parameters.add(doc.getElementsByTagName("Parameter").item(i).getFirstChild().getNextSibling().getTextContent());
		}
		HashSet<String> posted = new HashSet<String>();
		// Each posted name is the quoted text after =[ in the WebPostString, and the set found
		// must match the Parameter names.
		Matcher m = Pattern.compile("=\\[\"([^\"]+)\"").matcher(doc.getElementsByTagName("WebPostString").item(0).getTextContent());
		while (m.find()) posted.add(m.group(1));
		// The posted names are the input names with a number appended: Scope1 and AuthMode2.
		assertEquals(new HashSet<String>(Arrays.asList("Scope1", "AuthMode2")), posted);
		assertEquals(posted, parameters);
	}

	@Test
	public void anInputWithoutAValidSourceIsLeftOutOfTheSources() {
		// The source a* is dropped, and each kept source is written after a space, giving " b".
		assertEquals(" b", parse("Lookup", "<rsb:info xmlns:rsb='urn:r'><input name='Q' source='a*'/><input name='R' source='b'/></rsb:info>").joinSources());
	}

	@Test
	public void theJsonInfoNeedsNoResponseHeaders() throws Exception {
		RequestContext rc = new RequestContext();
		// With the _httpheaders item removed, writing info-j must still succeed.
		rc.items.remove("_httpheaders");
		rc.request.format = "info-j";
		read("SHAREANITEM.RSB").writeResponse(rc);
		assertTrue(isJson(text(rc.request.content)));
	}

	@Test
	public void thePhonePageIsHeadedWithTheNameWhenThereIsNoTitle() throws Exception {
		// This description has no title, so the page falls back on the operation name Lookup.
		String page = respond(parse("Lookup", "<rsb:info xmlns:rsb='urn:r'><input name='Q' required='true'/></rsb:info>"), "phoneinfo");
		assertTrue(page.contains("<h1>Lookup</h1>"));
		assertTrue(page.contains("<title>Lookup</title>"));
		assertTrue(respond(read("SHAREANITEM.RSB"), "phoneinfo").contains("<h1>Share An Item</h1>"));
	}

	@Test
	public void aDescriptionRoundTripsThroughADataItem() throws Exception {
		for (String name : new String[] { "COLLABORATIONS.RSD", "SHAREANITEM.RSB", "SYS_DATA.RSD" }) {
			OperationInfo info = read(name);
			DataItem item = new DataItem("info");
			info.writeInfoTo(item);
			// The copy is built from the item alone, so writeInfoTo must carry all that toInfoXml
			// shows.
			OperationInfo copy = new OperationInfo(item);
			assertEquals(name, info.toInfoXml(), copy.toInfoXml());
		}
		try {
			// An item holding no written description is refused.
			new OperationInfo(new DataItem("empty"));
			fail();
		}
		catch (ApiException e) {
			assertEquals("Info was not found in the item specified.", e.getMessage());
		}
	}
}
