/*
 * Holds the description of one service operation (its inputs, outputs, data attributes and
 * namespace declarations) and turns it into request bindings and several response formats. The
 * description is filled in one of two ways: by parseString or parseFile, which hand this object to
 * an InfoParser as its ParseHandler so that onElementStart builds one ColumnDefinition per
 * element, or by the DataItem constructor, which reads the keys that writeInfoTo writes. At
 * request time buildRequest or prepareOutput bind request values to the declared inputs through
 * bindInputs, enforcing single values, allowed-value lists and the optional content check, and
 * then fill the info item with title, description and link. writeResponse either renders a whole
 * document for the requested format or writes one row per declared item. The inputs, outputs,
 * attributes and namespace vectors are shared by every renderer, and namespacePrefixes and
 * namespaceUris are parallel lists kept aligned by index.
 */
package LorvaNia;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts as the parse callback target while a description is being parsed, and afterwards as the
 * model that every other method reads.
 */
public class OperationInfo implements ParseHandler {

	/**
	 * Mode values are compared only by number in writeResponse. MODE_DATA has the same value as
	 * MODE_INPUT, so selecting either produces the same rows.
	 */
	public static int MODE_ALL = 0;
	public static int MODE_INPUT = 1;
	public static int MODE_DATA = 1;
	public static int MODE_NAMESPACE = 3;
	public static int MODE_OUTPUT = 2;
	/**
	 * When showNotice is set, writeResponse joins these lines, each followed by a space, and the
	 * result replaces any description.
	 */
	private static String[] NOTICE_LINES = new String[] { "This service does not define any meta-information (see the keyword rsb:info in RSBScript guide).",
			"Please encourage the administrator of this service to describe the API of this service.",
			"Simple meta-information not only clarifies the usage but also facilitates calling the service using software tools." };

	/**
	 * Pattern passed to OptionUtils.matchesFilter for each row name in writeResponse. A name that
	 * does not match is skipped. The default "*" is replaced only through setFilter.
	 */
	String filter = "*";
	// Fields
	Vector inputs = null;
	/**
	 * Inputs, outputs and attributes hold ColumnDefinition objects. parseString and parseFile
	 * replace these three vectors with fresh ones, but they keep the namespace vectors and the
	 * scalar fields.
	 */
	Vector outputs = null;
	/**
	 * A non-empty attributes list switches writeResponse, buildUsageText, writeInfoTo and
	 * toInfoXml to the data-attribute layout, in which inputs, outputs and namespaces are not
	 * listed at all.
	 */
	public Vector attributes = null;
	/**
	 * Entry i of namespacePrefixes pairs with entry i of namespaceUris. Every addition appends to
	 * both vectors together, so the indexes stay aligned.
	 */
	Vector namespacePrefixes = null;
	Vector namespaceUris = null;

	/**
	 * The title is used as the display name only when operationName is "RSBOperation"; see
	 * getDisplayName.
	 */
	public String title = "";
	String link = "";

	String operationName = "";
	String keywords = "";
	String defaultPrefix = "";

	public String description = "";
	String style = "";
	/**
	 * treatAs and url start as null, unlike the other strings, so they are written as null values
	 * until an info element sets them.
	 */
	String treatAs = null;
	String url = null;
	String methods = "";
	String properties = "";
	/**
	 * Chooses the row groups that writeResponse emits; it is changed only through setMode.
	 */
	int mode = MODE_ALL;
	boolean strict = false;
	int validateMode = -1;  // -1 undefined, 0 false, 1 true
	
	/**
	 * Used by resolveValidate whenever a validate setting is still -1.
	 */
	boolean validateAll = false;
	/**
	 * Stays null until an info element carries a compileoptions attribute. Keys are stored in
	 * lower case, so lookups ignore case.
	 */
	private HashMap<String,String> compileOptions;


	public String connection = "";
	
	/**
	 * Receives the attributes of the info element that carry the "other" prefix, keyed by their
	 * lower-cased local name.
	 */
	public Hashtable otherProperties = new Hashtable();
	public boolean showNotice = false;
	
	/**
	 * Set by parseString and parseFile before parsing starts. onElementStart reads
	 * parser.currentNode, so the callbacks work only during a parse that this object started.
	 */
	private InfoParser parser = null;

	/**
	 * Starts with empty lists. All other fields keep their declared defaults until a parse or a
	 * setter changes them.
	 */
	public OperationInfo(String operationName) {
		//
		// Set up the internal fields
		//      
		inputs = new Vector();
		outputs = new Vector();
		attributes = new Vector();
		namespacePrefixes = new Vector();
		namespaceUris = new Vector();
		this.operationName = operationName;
	}
	
	// constructs an operation info object from a data item
	// loaded with an Info from xml.
	public OperationInfo(DataItem item) 
		throws ApiException
	{
		//
		// Set up the internal fields
		//      
		inputs = new Vector();
		outputs = new Vector();
		attributes = new Vector();
		namespacePrefixes = new Vector();
		namespaceUris = new Vector();
		
		// These keys are the ones that writeInfoTo sets. Absent values come back as null and are
		// handled just below.
		operationName = item.getValue("info:operation",false);
		title =  item.getValue("info:operation@title",false);
		description =  item.getValue("info:operation@description",false);
		methods =  item.getValue("info:operation@methods",false);
		
		// A missing info:operation value means the item holds no description, so construction
		// stops here. Any other missing header value just becomes an empty string.
		if (operationName==null) {
			throw new ApiException("info","Info was not found in the item specified.");			
		}

		if (title==null) title = "";
		if (description==null) description = "";
		if (methods==null) methods = "";
		
		// Fills inputs and outputs from the info:input and info:output keys, and attributes from
		// the info:attr keys. writeInfoTo writes only one of these two layouts, so one side
		// normally stays empty.
		loadParams(item,"input");
		loadParams(item,"output");
		loadParams(item,"attr");
	}

	// calls to this method will set global setting for all 
	// inputs validation. This flag goes into effect only 
	// when the validation setting is left undefined (-1).
	public void setValidateAll(boolean flag) {
		this.validateAll = flag;
	}

	/**
	 * Resolves a three-state validate value: -1 defers to validateAll, 1 means true and 0 means
	 * false. For example, with validateAll set to true, a value of 0 still gives false and a value
	 * of -1 gives true.
	 */
	private boolean resolveValidate(int columnV) {
		return  (columnV == -1) ? this.validateAll : (columnV == 1) ;
	}
	
	public String getOperationName() {
		return this.operationName;
	}

	/**
	 * Returns the title only when it is non-empty and operationName is exactly "RSBOperation"; in
	 * every other case it returns operationName. For example, operation "Orders" with title "Order
	 * list" gives "Orders".
	 */
	private String getDisplayName()
	{		
		if (!OptionUtils.isEmpty(title) && operationName.equals("RSBOperation")) {
			return title;
		}
		else {
			return operationName;
		}
	}
	
	/**
	 * Each attribute of a section arrives as its own vector, and entry ii of every vector belongs
	 * to name ii. A vector shorter than names leaves the remaining columns at their
	 * ColumnDefinition defaults. The section must be one of the three literal names, or an
	 * ApiException is thrown.
	 */
	private void loadParams(DataItem item, String section) throws ApiException
	{
		String basePath;
		String defaultPath = null;
		Vector params = null;
		
		if (section.equals("input") ) {
			basePath = "info:input";
			params = inputs;
		}
		else if (section.equals("output")) {
			basePath = "info:output";
			params = outputs;
		}
		else if (section.equals("attr")) {
			basePath = "info:attr";
			params = attributes;
		}
		else {
			throw new ApiException("internal_error","Invalid Attr type specified in Info.");
		}
		
		Vector names  =  item.getValues(basePath,false);
		Vector descriptions =  item.getValues(basePath+"@description",false);
		Vector defaultValues  =  item.getValues(basePath+"@default",false);
		Vector nullDefaults =  item.getValues(basePath+"@nulldefault",false);
		Vector values = item.getValues(basePath+"@value",false);
		Vector source =  item.getValues(basePath+"@source",false);
		Vector styles =  item.getValues(basePath+"@style",false);
		Vector groups =  item.getValues(basePath+"@group",false);
		Vector datatypes =  item.getValues(basePath+"@datatype",false);
		Vector others =  item.getValues(basePath+"@other",false);
		Vector alias =  item.getValues(basePath+"@alias",false);
		Vector required =  item.getValues(basePath+"@required",false);
		Vector keys =  item.getValues(basePath+"@key",false);
		Vector readOnly =  item.getValues(basePath+"@readonly",false);
		
		// One ColumnDefinition is made per name, so the names vector alone decides how many
		// entries are added.
		for (int ii=0; ii<names.size(); ii++) {
			ColumnDefinition c = new ColumnDefinition();
			c.name =  (String ) names.elementAt(ii);
			
			if (descriptions!=null && descriptions.size()>ii) c.description = (String ) descriptions.elementAt(ii);
			if (defaultValues!=null && defaultValues.size()>ii) c.defaultValue = (String ) defaultValues.elementAt(ii);
			// This runs after the default has been read, so a nulldefault of "true" turns the
			// default back into null. That is how writeInfoTo's pair ("", "true") is read back as
			// "no default" rather than as an empty default.
			if (nullDefaults!=null && nullDefaults.size()>ii) c.defaultValue = (nullDefaults.elementAt(ii).equals("true")) ? null : c.defaultValue;
			if (source!=null && source.size()>ii) c.source = (String ) source.elementAt(ii);
			if (styles!=null && styles.size()>ii) c.style = (String ) styles.elementAt(ii);
			if (groups!=null && groups.size()>ii) c.group = (String ) groups.elementAt(ii);
			if (datatypes!=null && datatypes.size()>ii) c.dataType = (String ) datatypes.elementAt(ii);
			if (others!=null && others.size()>ii) c.other = (String ) others.elementAt(ii);
			if (alias!=null && alias.size()>ii) c.alias = (String ) alias.elementAt(ii);
			// Required is compared after lower-casing, so "TRUE" counts. Key and readonly below
			// count only when the value is exactly "true".
			if (required!=null && required.size()>ii) c.required = ((String ) required.elementAt(ii)).toLowerCase().equals("true");
			if (keys.size()>ii) c.key = "true".equals(keys.elementAt(ii));
			if (readOnly.size()>ii) c.readOnly = "true".equals(readOnly.elementAt(ii));
			if (values!=null && values.size()>ii) { 
				// Allowed values are stored as one comma-separated string and trimmed after the
				// split. For example, "a, b ,c" becomes [a, b, c].
				c.values = OptionUtils.splitToVector((String)values.elementAt(ii),",");
				for (int iii=0; iii<c.values.size();iii++) {
					String v = (String) c.values.elementAt(iii);
					c.values.setElementAt(v.trim(),iii);
				}
			}
			params.add(c);
		}
	}
	
	/**
	 * Builds one two-cell sheet row holding the name and the value, with both passed through
	 * escapeXml.
	 */
	private StringBuffer buildExcelRow(String name, String value)
	{
		StringBuffer sb = new StringBuffer();

		sb.append("\n   <Row ss:AutoFitHeight='0'>");
		sb.append("\n    <Cell><Data ss:Type='String'>" + OptionUtils.escapeXml(name) + "</Data></Cell>");
		sb.append("\n    <Cell><Data ss:Type='String'>" + OptionUtils.escapeXml(value) + "</Data></Cell>");
		sb.append("\n   </Row>");

		return sb;
	}

	/**
	 * When no data attributes are declared, required inputs are listed before optional ones,
	 * whatever their declared order, and outputs come last. Otherwise only the attributes are
	 * listed. Each heading is written only when its group has at least one entry.
	 */
	private String buildUsageText() 
	{
		String results = "";
		boolean hasOptional = false, hasRequired = false;
		String reqResults = "";
		String optResults = "";

		results += "\n\n Usage Info \n";
		results += "-------------\n\n";
		results += " " + label("Name") + getDisplayName() + "\n";
		results += " " + label("Description") + description + "\n";
		results += " " + label("Methods") + methods + "\n";
		// An input is grouped as required or optional by its flag, and each group is gathered in
		// its own string so that the required block can be printed first.
		if (this.attributes.size() == 0) {
			for (int i = 0; i < inputs.size(); i++)
			{
				ColumnDefinition c = (ColumnDefinition) inputs.elementAt(i);
				if (c.required == false) {
					optResults += describeParam(c);
					hasOptional = true;
				}
				else {
					hasRequired = true;
					reqResults += describeParam(c);
				}
			}
			if (hasRequired) {
				results += "\n Required Input Attributes ";
				results += "\n---------------------------\n\n";
				results += reqResults;
			}
			if (hasOptional) {
				results += "\n Optional Input Attributes ";
				results += "\n---------------------------\n\n";
				results += optResults;
			}

			for (int i = 0; i < outputs.size(); i++)
			{
				if (i == 0) {
					results += "\n Output Attributes ";
					results += "\n-------------------\n\n";
				} 
				ColumnDefinition c = (ColumnDefinition) outputs.elementAt(i);
				results += describeParam(c);
			}
		}
		else {
			for (int i = 0; i < this.attributes.size(); i++)
			{
				if (i == 0) {
					results += "\n Data Attributes ";
					results += "\n-------------------\n\n";
				} 
				ColumnDefinition c = (ColumnDefinition) attributes.elementAt(i);
				results += describeParam(c);
			}
		}
				

		return results;
	}
	

	/**
	 * Builds a spreadsheet XML workbook whose query table posts the listed parameters to the
	 * service when the file is opened. paramNames and paramValues are parallel, and the 1-based
	 * position of each entry is used both as the placeholder suffix and to compute the sheet row.
	 * For example, a request value a=1 and an input b with default 2 give rows a (row 2) and b
	 * (row 3), placeholders a1 and b2, and formulas R2C2 and R3C2.
	 */
	private String buildExcelWorkbook(DataItem requestItem, String format)
	{
		Vector paramNames = new Vector();
		Vector paramValues = new Vector();
		int exColumns = outputs.size();
		// The result range is as wide as the declared outputs; with no outputs it falls back to 10
		// columns.
		if (exColumns == 0) exColumns = 10;
		// The query URL is the base URL with the given format ("@html" or "@html-x") appended as
		// the query string.
		String url =  OptionUtils.getBaseUrl() + "?" + format;
		String webPost = "";
		boolean first = true;
		
		Vector nodes = requestItem.getNames("*");
		
		for (int j=0; j < nodes.size(); j++) {
			String f = (String) nodes.elementAt(j);

			// Names that start with "@" are left out. Every value of a repeated name gets its own
			// entry, so a name can appear more than once.
			if (! f.startsWith("@")) {
				Vector vec = requestItem.getValues(f, true);
				for (int k=0; k<vec.size(); k++) {
					paramNames.add(f);					
					paramValues.add(vec.elementAt(k));
					// The separators are written as &amp; and the quotes as &quot; because the
					// whole post string is placed inside an XML element.
					if (first == false) webPost += "&amp;";
					String ef = OptionUtils.escapeXml(f);
					// Each entry has the form name=["nameN","name"], where N is the entry's new
					// 1-based position, which matches the Parameter name written further down.
					webPost += ef + "=[&quot;" + ef + paramNames.size() + "&quot;,&quot;" + ef + "&quot;]";
					first = false;
				}
			}
		}

		// add the simple inputs that are required or have a default value
		for (int ix = 0; ix < inputs.size(); ix++)
		{
			ColumnDefinition c = (ColumnDefinition) inputs.elementAt(ix);
			AttributeDef f = null;
				// Only inputs whose names parse as single-valued, non-wildcard attributes are
				// offered as extra cells.
				f = OptionUtils.parseAttributeName(c.name);
			
			if (f != null && (!f.multiValued && (!f.wildcard) )) {

			if (c.required == true || c.defaultValue != null) {
				// if we already have a name/value added, skip it.
				if (!paramNames.contains(c.name)) {
					paramNames.add(c.name);
					paramValues.add((c.defaultValue == null) ? "" : c.defaultValue);
					if (first == false) webPost += "&amp;";
					String en = OptionUtils.escapeXml(c.name);
					webPost += en + "=[&quot;" + en + paramNames.size() + "&quot;,&quot;" + en + "&quot;]";
					first = false;
				}
			}
		}
		}

		// Four rows below the parameter count. With two parameters the named range sits on row 6,
		// from column 1 to column exColumns.
		int qrRows = paramNames.size() + 4;

		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version='1.0'?>");
		sb.append("\n<?mso-application progid='Excel.Sheet'?>");
		sb.append("\n<Workbook xmlns='urn:schemas-microsoft-com:office:spreadsheet'");
		sb.append("\n xmlns:o='urn:schemas-microsoft-com:office:office'");
		sb.append("\n xmlns:x='urn:schemas-microsoft-com:office:excel'");
		sb.append("\n xmlns:ss='urn:schemas-microsoft-com:office:spreadsheet'");
		sb.append("\n xmlns:html='http://www.w3.org/TR/REC-html40'>");
		sb.append("\n <DocumentProperties xmlns='urn:schemas-microsoft-com:office:office'>");
		sb.append("\n  <Author>Acme Excel Generator</Author>");
		sb.append("\n  <LastAuthor>Acme Excel Generator</LastAuthor>");
		sb.append("\n  <Created>" + OptionUtils.now() + "</Created>");
		sb.append("\n  <Company>Acme</Company>");
		sb.append("\n  <Version>12.00</Version>");
		sb.append("\n </DocumentProperties>");
		sb.append("\n <Styles>");
		sb.append("\n  <Style ss:ID='s82'>");
		sb.append("\n   <Borders>");
		sb.append("\n    <Border ss:Position='Bottom' ss:LineStyle='Continuous' ss:Weight='1' />");
		sb.append("\n   </Borders>");
		sb.append("\n   <Font ss:FontName='Calibri' x:Family='Swiss' ss:Size='11' ss:Color='#000000' ss:Bold='1'/>");
		sb.append("\n  </Style>");
		sb.append("\n  <Style ss:ID='s83'>");
		sb.append("\n   <Borders>");
		sb.append("\n    <Border ss:Position='Bottom' ss:LineStyle='Continuous' ss:Weight='1' />");
		sb.append("\n   </Borders>");
		sb.append("\n   <Font ss:FontName='Calibri' x:Family='Swiss' ss:Size='11' ss:Color='#000000' ss:Italic='1'/>");
		sb.append("\n  </Style>");
		sb.append("\n </Styles>");
		sb.append("\n");
		// The display name is used as the sheet name, and the range and parameter formulas refer
		// to the sheet by that same name.
		sb.append("\n <Worksheet ss:Name='" + getDisplayName() + "'>");
		sb.append("\n  <Names>");
		sb.append("\n   <NamedRange ss:Name='RSSBus_Result_Range' ss:RefersTo='=" + getDisplayName() + "!R" + qrRows + "C1:R" + qrRows + "C" + exColumns + "'/>");
		sb.append("\n  </Names>");
		sb.append("\n  <Table ss:ExpandedColumnCount='40' ss:ExpandedRowCount='80' x:FullColumns='1' x:FullRows='1' ss:DefaultRowHeight='15'>");

		// The heading row is written only when there is at least one parameter, so the parameters
		// fill rows 2 through N+1.
		for (int i = 0; i < paramNames.size(); i++) {

			if (i == 0) {
				sb.append("\n   <Row ss:AutoFitHeight='0'>");
				sb.append("\n    <Cell ss:StyleID='s82'><Data ss:Type='String'>Input Parameters</Data></Cell>");
				sb.append("\n    <Cell ss:StyleID='s83'><Data ss:Type='String'>(Please enable data connections to retrieve data from the service.)</Data></Cell>");
				for (int k = 0; k < 25; k++) {
					sb.append("\n    <Cell ss:StyleID='s83'/>");
				}
				sb.append("\n   </Row>");
			}
			sb.append(buildExcelRow((String) paramNames.elementAt(i), (String) paramValues.elementAt(i)));
		}

		sb.append("\n  </Table>");
		sb.append("\n  <QueryTable xmlns='urn:schemas-microsoft-com:office:excel'>");
		sb.append("\n   <RefreshOnFileOpen/>");
		sb.append("\n   <Name>RSSBus_Result_Range</Name>");
		sb.append("\n   <AutoFormatFont/>");
		sb.append("\n   <AutoFormatPattern/>");
		sb.append("\n   <QuerySource>");
		sb.append("\n    <QueryType>Web</QueryType>");
		sb.append("\n    <EnableRedirections/>");
		sb.append("\n    <RefreshedInXl9/>");
		sb.append("\n    <URLString x:HRef='" + url + "'/>");
		sb.append("\n    <WebPostString>" + webPost + "</WebPostString>");
		sb.append("\n    <HTMLTables>");
		sb.append("\n     <Number>1</Number>");
		sb.append("\n    </HTMLTables>");
		sb.append("\n    <VersionLastEdit>3</VersionLastEdit>");
		sb.append("\n    <VersionLastRefresh>3</VersionLastRefresh>");

		// Parameter i is named after the escaped name plus (i+1) and reads column 2 of row i+2.
		// Row 1 is the heading, and column 2 holds the value written by buildExcelRow.
		for (int i = 0; i < paramNames.size(); i++) {
			String parName = (String) paramNames.elementAt(i);

			sb.append("\n    <Parameter>");
			sb.append("\n     <Name>" + OptionUtils.escapeXml(parName) + (i+1) + "</Name>");
			sb.append("\n     <SQLType>Character</SQLType>");
			sb.append("\n     <ParameterType>Formula</ParameterType>");
			sb.append("\n     <Formula>" + getDisplayName() + "!R" + (i + 2) + "C2</Formula>");
			sb.append("\n     <NonDefaultName/>");
			sb.append("\n     <RefreshOnChange/>");
			sb.append("\n    </Parameter>");
		}

		sb.append("\n   </QuerySource>");
		sb.append("\n  </QueryTable>");
		sb.append("\n </Worksheet>");
		sb.append("\n</Workbook>");

		return sb.toString();
	}


	private String buildPhonePage() throws ApiException {

		StringBuffer sb = new StringBuffer();

		String title = this.title;
		if (OptionUtils.isEmpty(title)) {
			title = getDisplayName();
		}
	
		sb.append(PhonePageRenderer.renderHeader(title));
		
		// Single page
		sb.append("<div data-role=\"page\">\n");
		sb.append("  <div data-role=\"header\">\n");
		sb.append("    <h1>").append(title).append("</h1>\n");
		sb.append("  </div>\n");
		sb.append("  <p>").append(description).append("</p>\n");
		
		StringBuffer reqFields = new StringBuffer();
		StringBuffer optFields = new StringBuffer();
		// split the simple inputs into required and optional fields
		for (int i = 0; i<inputs.size();i++) {
			
			ColumnDefinition c = (ColumnDefinition) inputs.elementAt(i);
			AttributeDef f = OptionUtils.parseAttributeName(c.name);

			// Only simple inputs become fields: names that parse to a single-valued, non-wildcard
			// attribute. Other inputs are left off the form.
			if (f != null && (!f.multiValued && (!f.wildcard) )) {
				String fc = PhonePageRenderer.renderField(c.name,"id"+i,c.style,c.defaultValue,c.description,c.values);
				if (c.required) {
					reqFields.append(fc);
				}
				else {
					optFields.append(fc);
				}
			}
		}
	
		sb.append("  <form action=\"").append(OptionUtils.getBaseUrl() + "?@" + "phone").append("\" method=\"post\">\n");	

		if (reqFields.length() > 0) {
			sb.append("    <h3>Required Parameters</h3>\n");
			sb.append(reqFields);
		}
		
		// Optional fields are placed in a collapsed block, and that block is emitted only when at
		// least one optional field exists.
		if (optFields.length() > 0) {
			sb.append("    <div data-role=\"collapsible\" data-collapsed=\"true\">\n");
			sb.append("      <h3>Optional Parameters</h3>\n");
			sb.append(optFields);
			sb.append("</div>\n");
		}
		
		sb.append("    <div data-role=\"fieldcontain\">\n");
		sb.append("      <button type=\"submit\" data-theme=\"a\">Submit</button>\n");
		sb.append("    </div>\n");
		sb.append("  </form>\n");
		
		
		sb.append(PhonePageRenderer.renderFooter());
	
			
		return sb.toString();
	}
	
	
	/**
	 * Empty text returns at once and keeps the current lists. Otherwise the three column lists are
	 * replaced and the text is parsed leniently. An exception ends the parse without being
	 * reported, and the elements already handled stay in the lists.
	 */
	public void parseString(String text) 
	{
		if (OptionUtils.isEmpty(text)) {
			return;
		}
		
		inputs = new Vector();
		outputs = new Vector();
		attributes = new Vector();
		
		try {
			parser = new InfoParser(this,this);
			parser.setLenient(true);
			parser.parse(text);
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * The argument is treated as a file path when such a file exists; otherwise the same string is
	 * parsed as script text. An exception from the file check also falls through to the text
	 * parse. An empty argument leaves the lists untouched.
	 */
	public void parseFile(String fileName) 
	{
		if (OptionUtils.isEmpty(fileName)) {
			return;
		}
		inputs = new Vector();
		outputs = new Vector();
		attributes = new Vector();
		
		try
		{
			parser = new InfoParser(this,this);
			parser.setLenient(true);
			try {
				File f = new File(fileName);
				if (f.exists()) {
					parser.parseFile(fileName);
					return;
				}
			}
			catch(Exception e) {}
			parser.parse(fileName);
		}
		catch(Exception e)
		{
			return;
		}
	}

	// Writes the response for the requested info format, or the info rows
	// (summary, data, input, namespace and output) otherwise.
	public void writeResponse(RequestContext rc) throws ApiException
	{

		// Each recognised format builds the complete response and returns. Any other format,
		// including none, falls through to the row output further down.
		if (rc.request.format != null && rc.request.format.equals("infocon")) {
			rc.request.content =  ResponseFactory.fromString(buildUsageText());
			return;
		}	
		else if (rc.request.format != null && rc.request.format.equals("wsdl")) {
			rc.request.content =  ResponseFactory.fromString(new WsdlGenerator().generate(this,rc.getRequestItem()));
			return;
		}
		else if (rc.request.format != null && rc.request.format.equals("googlegadgetinfo")) {
			String result = buildGadgetXml();
			// Headers are added only when the context offers an _httpheaders object; otherwise the
			// body is still set without a content type.
			if (rc.lookup("_httpheaders")!=null) {
				rc.lookup("_httpheaders").add("Content-Type","application/xml");
			}
			rc.request.content =  ResponseFactory.fromString(result);
			return;
		}
		else if (rc.request.format != null && rc.request.format.equals("iqy")) {			
			String format = "@html";
			// The ex_non_rss option selects the "@html-x" query format instead of "@html" for the
			// workbook's web query.
			if (OptionUtils.hasOption("ex_non_rss", rc.request)) {
				format = "@html-x";
			}
			
			String result = buildExcelWorkbook(rc.getRequestItem(), format);
			if (rc.lookup("_httpheaders")!=null) {
				rc.lookup("_httpheaders").add("Content-Type", "application/vnd.ms-excel");
				// The download is named after the display name with an ".xml" suffix.
				rc.lookup("_httpheaders").add("Content-Disposition", "attachment; filename=" + getDisplayName() + ".xml");
			}
			rc.request.content =  ResponseFactory.fromString(result);
			return;
		}
		else if (rc.request.format != null && rc.request.format.equals("infoxml")) {
			rc.request.content =  ResponseFactory.fromString(toInfoXml());
			return;
		}
		else if (rc.request.format != null && rc.request.format.equals("info-j")) {
			if (rc.lookup("_httpheaders")!=null) {
				rc.lookup("_httpheaders").add("Content-Type","application/json;" + "charset=utf-8");
			}
			rc.request.content =  ResponseFactory.fromString(toJson()); 	
			return;
		}
		else if (rc.request.format != null && rc.request.format.equals("phoneinfo")) {			
			rc.request.content =  ResponseFactory.fromString(buildPhonePage());
			return;
		}
		
		
		// Title and description fall back to generated text so that the summary row is never left
		// empty.
		String displayName = "";
		String newDescription = "";
		
		if (title != null && !title.equals(""))
			displayName = title;
		else
			displayName = getDisplayName();
		
		if (description != null && !description.equals(""))
			newDescription = description;
		else
			newDescription = "Usage information for the operation " + getDisplayName() + ".";
		
		// The notice replaces the description even when a description was declared.
		if (this.showNotice)
		{
			newDescription = "";
			for (int i=0; i<NOTICE_LINES.length; i++) {
				newDescription += NOTICE_LINES[i] + " ";
			}
		}

		// The info item receives the same header fields whatever the mode, including a null url or
		// treatas when these were never set.
		DataItem ri = rc.getInfoItem();
		ri.add("rss:title",displayName);
		ri.add("rss:description",newDescription);
		ri.add("info:methods",methods);
		ri.add("info:keywords", keywords);
		ri.add("info:url",url);
		ri.add("info:treatas",treatAs);
		ri.add("info:properties",properties);
		ri.add("info:connection",connection);
		
		DataItem out = rc.getOutputItem();	
		
		out.addNamespace("info","http://www.acme.example/ns?RsbOps/v2/info");
		// The summary row is written only in MODE_ALL.
		if (mode == MODE_ALL)  {
			out.add("info:type","summary");
			out.add("info:name",displayName);
			out.add("info:title",displayName);
			out.add("info:description",newDescription);
			out.add("info:methods",methods);
			out.add("info:keywords", keywords);
			out.add("info:url",url);
			out.add("info:treatas",treatAs);
			out.add("info:properties",properties);

			out.add("info:connection",connection);
			rc.writeItem(out);
		}
		// Records each data row's name so that an input with the same name is not written a second
		// time.
		Vector addedNames = new Vector();
		
		// Data rows are written whenever attributes exist, whatever the mode, but they still pass
		// through the filter.
		if (this.attributes.size() != 0) 
		{
			for (int i = 0; i < this.attributes.size(); i++)
			{
				
				// The one out item is reused for every row, so it is cleared first. Clearing
				// happens before the filter test, so a skipped row leaves nothing behind.
				out.remove("*");
		

				ColumnDefinition c = (ColumnDefinition) this.attributes.elementAt(i);
				
				if (!OptionUtils.matchesFilter(c.name,filter)) continue;
					
				out.add("info:type","data");
				out.add("info:name",c.name);

				addedNames.add(c.name);
				
				out.add("info:datatype",c.dataType);
				out.add("info:description",c.description);
				out.add("info:required","" + ((c.required) ? "true" : "false"));
				out.add("info:iskey","" + c.key);
				out.add("info:isreadonly","" + c.readOnly);
				out.add("info:normalized","" + c.normalized);
				out.add("info:isnullable","" + c.nullable);
				out.add("info:properties",c.properties);
				out.add("info:columnsize",c.columnSize);
				out.add("info:other",c.other);
				out.add("info:alias",c.alias);
				out.add("info:scale",c.scale);
				out.add("info:references",c.references);

				if (c.values!=null && c.values.size()>0) {
					out.addAll("info:value",c.values);
				}
				// The default is always added, as null when absent, so every data row carries an
				// info:default entry.
				if (c.defaultValue!=null) {
					out.add("info:default",c.defaultValue);
				}
				else {
					out.add("info:default",null);
				}

				// Each extra property becomes its own "other:"-prefixed value on the row.
				Enumeration e = c.otherProperties.keys();							
				while (e.hasMoreElements()) {

					String name = (String) e.nextElement();
					String value = (String) c.otherProperties.get(name);
					out.add("other:"+name, value);
				}				

				rc.writeItem(out);
			}
		}
	
		// special mode for rsb:input
		if (mode == MODE_ALL || mode==MODE_INPUT) {

			// Input rows are written in MODE_ALL and MODE_INPUT. A name already written as a data
			// row is skipped.
			for (int i = 0; i < inputs.size(); i++)
			{

				out.remove("*");
				
				ColumnDefinition c = (ColumnDefinition) inputs.elementAt(i);

				if (!OptionUtils.matchesFilter(c.name,filter)) continue;
				
				if (addedNames.contains(c.name)) continue;
				
				out.add("info:type","input");
				out.add("info:name",c.name);
				out.add("info:datatype",c.dataType);
				out.add("info:description",c.description);

				out.add("info:required","" + ((c.required) ? "true" : "false"));
				out.add("info:group",""+c.group);
				out.add("info:source",c.source);
				out.add("info:style",c.style);
				out.add("info:other",c.other);
				out.add("info:alias",c.alias);

				if (c.values!=null && c.values.size()>0) {
					out.addAll("info:value",c.values);
				}
				if (c.defaultValue!=null) {
					out.add("info:default",c.defaultValue);
				}
				else {
					out.add("info:default",null);
				}



				Enumeration e = c.otherProperties.keys();							
				while (e.hasMoreElements()) {

					String name = (String) e.nextElement();
					String value = (String) c.otherProperties.get(name);
					out.add("other:"+name, value);
				}				
				rc.writeItem(out);
			}
	}
				
		
		// Namespace and output rows are written only when no data attributes exist.
		if (this.attributes.size() == 0) {
			if (mode == MODE_ALL || mode == MODE_NAMESPACE) 
			{
			
			for (int i = 0; i < namespacePrefixes.size(); i++)
			{
			
				out.remove("*");
				String prefix = (String) namespacePrefixes.elementAt(i);
				String Uri = (String) namespaceUris.elementAt(i);
				out.add("info:prefix",prefix);
				out.add("info:namespace",Uri);
				out.add("info:type","namespace");
				rc.writeItem(out);
				
			}


		}
		
			if (mode == MODE_ALL || mode == MODE_OUTPUT)
			{

				for (int i = 0; i < outputs.size(); i++)
				{

					boolean ns_used = false;

					out.remove("*");
					ColumnDefinition c = (ColumnDefinition) outputs.elementAt(i);
					if (!OptionUtils.matchesFilter(c.name,filter)) continue;
						
					// split an optional namespace prefix from the column name
					String namespace = "";
					String column = c.name;			
					int pidx = 0;
					// A prefixed name is split at its first colon, so "ns:Price" gives namespace
					// "ns" and column "Price". An unprefixed name takes the first declared prefix,
					// if there is one.
					if ((pidx = column.indexOf(':')) != -1) {
						namespace = column.substring(0, pidx);
						column = column.substring(pidx + 1);	
					}
					else if (namespacePrefixes.size() > 0) {
						namespace = (String) namespacePrefixes.elementAt(0);
					}

					out.add("info:type","output");
					out.add("info:name",((namespace.length() == 0) ? "" : namespace + ":") + column);
					out.add("info:datatype",c.dataType);
					out.add("info:description",c.description);
					out.add("info:columnsize",c.columnSize);
					out.add("info:other",c.other);					
					out.add("info:alias",c.alias);


					// The URI of the first declared prefix that matches is used. A prefix with no
					// declaration gets the fixed anonymous namespace, and an empty namespace adds
					// no info:ns at all.
					if (!OptionUtils.isEmpty(namespace)) {
						for (int r = 0; r < namespacePrefixes.size(); r++) {
							if (namespace.equals(namespacePrefixes.elementAt(r))) {
								out.add("info:ns",(String) namespaceUris.elementAt(r));
								ns_used = true;

								break;
							}
						}

						if (!ns_used) {
							out.add("info:ns","http://www.acme.example/ns?RsbOps/v2/anonymous/");
						}
					}


					// now add the other properties


					Enumeration e = c.otherProperties.keys();							
					while (e.hasMoreElements()) {

						String name = (String) e.nextElement();
						String value = (String) c.otherProperties.get(name);
						out.add("other:"+name,value);
					}			


					rc.writeItem(out);
				}
			}
		
		}

	}

	/**
	 * Builds a module XML document with fixed size and author settings and one UserPref per input.
	 * An input with allowed values becomes an enum preference with one EnumValue per value; every
	 * other input is a string preference.
	 */
	private String buildGadgetXml()  {
		
		String height = "600";
		String width = "800";
		String author = "Acme Gadget Generator";
		String authorEmail = "info@acme.example";
		String scrolling = "true";
		String icon = "http://www.acme.example/favicon.ico";
		String titleUrl = "http://www.acme.example";
		String xml = "";
		String baseUrl = OptionUtils.getBaseUrl();
		String contentUrl =  baseUrl + "?@igoogle";
		
		xml += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
		xml += "\n\t<Module>";
		xml += "\n\t\t<ModulePrefs title=\"" + this.title + "\"";
		xml += "\n\t\t\t title_url=\"" + titleUrl+ "\"";
		xml += "\n\t\t\t height=\"" + height + "\"";
		xml += "\n\t\t\t width=\"" + width + "\"";
		xml += "\n\t\t\t author=\"" + author + "\"";
		xml += "\n\t\t\t author_email=\"" + authorEmail  + "\"";
		xml += "\n\t\t\t scrolling=\"" + scrolling + "\">";		
		xml += "\n\t\t\t<Icon>" + icon + "</Icon>";
		xml += "\n\t\t</ModulePrefs>";		
		
		
		for (int j = 0; j<inputs.size(); j++) {
			
			ColumnDefinition c = (ColumnDefinition) this.inputs.elementAt(j);
			String dataType = "string";
			String required = "false";
			String enumValues = "";
						
			// Required is written only as "true" or "false", taken from the boolean flag.
			if (c.required) {required = "true";}
			if (c.values!=null && c.values.size()>0) {
				for (int z=0; z<c.values.size(); z++) {
					enumValues +=  "\n\t\t\t<EnumValue value=\"" + c.values.elementAt(z) + "\"/>";
				}
				dataType = "enum";
			}
			
			
			xml += "\n\t\t<UserPref " + "name=\"" + c.name + "\" display_name=\"" + c.description + "\"";
			xml += " datatype=\"" + dataType + "\"";
			xml += " default_value=\"" + c.defaultValue + "\"";
			xml += " required=\"" + required;
			// A preference with enum values gets a closing tag around them; any other preference
			// is self-closed.
			if (enumValues.length()>0) {
				xml += "\">" + enumValues;
				xml += "\n\t\t</UserPref>";
			}
			else {
				xml += "\"/>";	
			}
			
			
		}
		
		// add the actual content
		xml += "\n\t\t<Content preferred_width=\"" + width + "\" preferred_height=\"" + height + "\" type=\"url\" href=\"" + contentUrl + "\"/>";
		xml += "\n\t</Module>";
		
		return xml;
		
	}

	/**
	 * Only onElementStart acts on parse events; the other callbacks ignore theirs.
	 */
	@Override
	public void onDocumentStart(String prolog)
	{
		
	}
	@Override
	public void onDocumentEnd(String dom)
	{
	}
	/**
	 * Dispatches on the element name: info, input, attr, ns and output. Any other element is
	 * ignored. Attribute names are lower-cased and mostly matched by prefix, so abbreviations are
	 * accepted: "desc" and "description" both set the description. The first branch that matches
	 * wins, so the order of the tests decides which field an attribute fills.
	 */
	@Override
	public void onElementStart(String path, String name, String elementUri, boolean isEmpty)
	{
		ExpressionNode xnode = this.parser.currentNode;
		if (name.equals("info")) {
			for (int i=0; i < xnode.attributes.size(); i++) {
				ParsedAttribute p = (ParsedAttribute) xnode.attributes.elementAt(i);
				String attrName = p.getLocalName().toLowerCase();
				String attrValue = p.getValue();
				// In this branch the "other" prefix is tested last, so otherProperties receives
				// only those prefixed attributes whose local names match none of the tests above.
				// The prefix test here is also case-sensitive.
				if (attrName.startsWith("desc")) {
					this.description = attrValue;
				} 
				else if (attrName.startsWith("url")) {
					this.url = attrValue;
				}
				else if (attrName.startsWith("title")) {
					this.title = attrValue;
				}
				else if (attrName.startsWith("style")) {
					this.style = attrValue;
				} 
				else if (attrName.equals("link")) {
					this.link = attrValue;
				} 
				else if (attrName.equalsIgnoreCase("strict")) {
					this.strict = attrValue.toLowerCase().equals("true");
				}
				else if (attrName.equalsIgnoreCase("treatas")) {
					this.treatAs = attrValue;
				}
				else if (attrName.equalsIgnoreCase("keywords")) {
					this.keywords = attrValue;
				}
				else if (attrName.startsWith("prop")) {
					this.properties = attrValue;
				}
				else if (attrName.equalsIgnoreCase("validate")) {
					// Any validate value other than a case-insensitive "true" stores 0, which is
					// explicit false, not the undefined -1.
					this.validateMode = attrValue.toLowerCase().equals("true") ? 1 : 0;
				}
				else if (attrName.equalsIgnoreCase("compileoptions")) {
					this.compileOptions = parseCompileOptions(attrValue);
				}
				else if (attrName.equalsIgnoreCase("connection")) {
					this.connection = attrValue;
				}
				else if (p.getPrefix().equals("other")) {
					otherProperties.put(attrName, attrValue);
				}
			}
		}
		else if (name.equals("input")) {
			ColumnDefinition c = new ColumnDefinition();
			for (int i=0; i < xnode.attributes.size(); i++) {
				ParsedAttribute p = (ParsedAttribute) xnode.attributes.elementAt(i);
				String attrName = p.getLocalName().toLowerCase();
				String attrValue = p.getValue();

				if (p.getPrefix().toLowerCase().equals("other")) {
					c.otherProperties.put(attrName,attrValue);
				}
				else if (attrName.startsWith("desc")) {
					c.description = attrValue;
				}
				else if (attrName.startsWith("nam")) {
					c.name = attrValue;
				}
				else if (attrName.startsWith("req")) {
					c.required = attrValue.toLowerCase().equals("true");
				}
				else if (attrName.startsWith("def")) {
					c.defaultValue = attrValue;
				}
				else if (attrName.startsWith("type")) {
					c.dataType = attrValue;
				}
				else if (attrName.startsWith("value")) {
					// Allowed values are split on commas and trimmed, as in loadParams.
					c.values = OptionUtils.splitToVector(attrValue,",");
					for (int z=0; z<c.values.size(); z++) {
						String v = (String) c.values.elementAt(z);
						c.values.setElementAt(v.trim(),z);
					}
				}
				else if (attrName.startsWith("style")) {
					c.style = attrValue;
				}
				else if (attrName.equals("source") || attrName.equals("src")) {
					c.source = attrValue;
					// check to see if the source is specified
					AttributeDef f = OptionUtils.parseAttributeName(c.source);
					// validate it.
					if (f == null || (f.multiValued) || (f.wildcard)) {
						c.source = null;
					}
					else {
						c.source = f.fullName; // normalize the source name
					}
				}
				else if (attrName.equals("group")) {
					c.group = attrValue;
				} 
				else if (attrName.startsWith("key")) {
					c.key = attrValue.toLowerCase().equals("true");
				}
				else if (attrName.startsWith("prop")) {
					c.properties = attrValue;
				}
				else if (attrName.startsWith("other")) {
					c.other = attrValue;
				}
				else if (attrName.startsWith("alias")) {
					c.alias = attrValue;
				}
				else if (attrName.startsWith("validate")) {
					c.validate = attrValue.toLowerCase().equals("true") ? 1 : 0;
				}
			}

			// The definition is added even when no name attribute was present, in which case its
			// name keeps the ColumnDefinition default.
			inputs.addElement(c);
		}
		else if (name.equals("attr")) {
			ColumnDefinition c = new ColumnDefinition();

			for (int i=0; i < xnode.attributes.size(); i++) {
				ParsedAttribute p = (ParsedAttribute) xnode.attributes.elementAt(i);
				String attrName = p.getLocalName().toLowerCase();
				String prefix = p.getPrefix().toLowerCase();
				String attrValue = p.getValue();


				if (prefix.equals("other")) {
					c.otherProperties.put(attrName,attrValue);
				}
				else if (attrName.startsWith("desc")) {
					c.description = attrValue;
				}
				else if (attrName.startsWith("nam")) {
					c.name = attrValue;
				}
				else if (attrName.startsWith("style")) {
					c.style = attrValue;
				}
				else if (attrName.startsWith("req") ) {
					c.required = attrValue.toLowerCase().equals("true");
				}
				else if (attrName.startsWith("def")) {
					c.defaultValue = attrValue;
				}
				else if (attrName.startsWith("type")) {
					c.dataType = attrValue;
				}
				else if (attrName.startsWith("value")) {
					c.values = OptionUtils.splitToVector(attrValue,",");
					for (int z=0; z<c.values.size(); z++) {
						String v = (String) c.values.elementAt(z);						
						c.values.setElementAt(v.trim(),z);
					}
				}
				else if (attrName.startsWith("key")) {
					c.key = attrValue.toLowerCase().equals("true");
				}
				else if (attrName.startsWith("readonly")) {
					c.readOnly = attrValue.toLowerCase().equals("true");
				}
				else if (attrName.startsWith("normalized")) {
					c.normalized = attrValue.toLowerCase().equals("true");
				}
				else if (attrName.startsWith("isnullable")) {
					c.nullable = attrValue.toLowerCase().equals("true");
				}
				else if (attrName.startsWith("prop")) {
					c.properties = attrValue;				
				}
				else if (attrName.equalsIgnoreCase("columnsize")) {
					c.columnSize = attrValue;
				}
				else if (attrName.equalsIgnoreCase("decimaldigits") || attrName.equalsIgnoreCase("numericscale") || attrName.equalsIgnoreCase("scale")) {
					c.scale = attrValue;
				}
				else if (attrName.startsWith("other")) {
					c.other = attrValue;
				}
				else if (attrName.startsWith("alias")) {
					c.alias = attrValue;
				}
				else if (attrName.startsWith("reference")) {
					c.references = attrValue;
				}
				else if (attrName.startsWith("validate")) {
					c.validate = attrValue.toLowerCase().equals("true") ? 1 : 0;
				}


			}
			attributes.addElement(c);
		}
		else if (name.equals("ns")) {
			NamespaceDecl nd = new NamespaceDecl();
			for (int i=0; i < xnode.attributes.size(); i++) {
				ParsedAttribute p = (ParsedAttribute) xnode.attributes.elementAt(i);
				String attrName = p.getLocalName().toLowerCase();
				String attrValue = p.getValue();
				if (attrName.startsWith("pref")) {
					nd.prefix = attrValue;
				}
				else if (attrName.startsWith("name")) {
					nd.uri  = attrValue;					
				}
			}
			nd.define(nd.prefix,nd.uri );

			// The entry is recorded only when a prefix was given. The URI is appended together
			// with it, even when null, so the two lists stay aligned.
			if (nd.prefix!=null) {
				namespacePrefixes.addElement(nd.prefix);
				namespaceUris.addElement(nd.uri );
			}
		}
		else if (name.equals("output")) {
			ColumnDefinition c = new ColumnDefinition();

			for (int i=0; i < xnode.attributes.size(); i++) {
				ParsedAttribute p = (ParsedAttribute) xnode.attributes.elementAt(i);
				String attrName = p.getLocalName().toLowerCase();
				String prefix = p.getPrefix().toLowerCase();
				String attrValue = p.getValue();

				if (prefix.equals("other")) {
					c.otherProperties.put(attrName,attrValue);
				}
				else if (attrName.startsWith("desc")) {
					c.description = attrValue;
				}
				else if (attrName.equals("name")) {
					c.name  = attrValue;
				}
				else if (attrName.startsWith("type")) {
					c.dataType = attrValue;
				}
				else if (attrName.equals("group")) {
					c.group  = attrValue;
				}
				else if (attrName.equalsIgnoreCase("columnsize")) {
					c.columnSize = attrValue;
				}
				else if (attrName.startsWith("other")) {
					c.other = attrValue;
				}
				else if (attrName.startsWith("alias")) {
					c.alias = attrValue;
				}

			}

			// Outputs keep only the name, type, group, column size, other, alias and description;
			// any other attribute is ignored.
			outputs.addElement(c);
		}

	}
	@Override
	public void onElementEnd(String path, String name, String elementUri, boolean isEmpty)
	{

	}
	@Override
	public void onText(String s)
	{

	}
	@Override
	public void onNumber(int type, String n)
	{

	}
	@Override
	public void onArray(String name, String[] a)
	{

	}
	@Override
	public void onComment(String s)
	{

	}
	@Override
	public void onCData(String s)
	{

	}
	@Override
	public void onProcessingInstruction(String s)
	{

	}
	@Override
	public void onAttribute(String name, String value)
	{

	}
	@Override
	public void onAttributeEnd(String name, String value)
	{

	}
	
	// one parameter's block of the usage text
	private String describeParam(ColumnDefinition c) 
	{
		String results = "";
		results += " " + label(c.name) + c.description + "\n";

		if (c.values != null && c.values.size() > 0) {
			results += " " + label("") + " Allowed Values : ";
			for (int ii = 0;  ii < c.values.size(); ii++) {
				if (ii != 0) { results += ", ";}
				results += c.values.elementAt(ii) ;
			}
			results += "\n";
		}

		if (c.defaultValue != null) {
			results += " " + label("") + " Default : " + c.defaultValue + "\n";
		}

		return results;
	}

	private String label(String label)
	{
		// Appends " : " to the text. An empty label therefore gives the indent used on
		// continuation lines.
		return label  + " : ";
	}

	/**
	 * Returns "" until prepareOutput stores the first declared namespace prefix here.
	 */
	public String getDefaultPrefix()
	{
		//
		// Return the value of the instance field.
		//
		return this.defaultPrefix;
	}

	public String getDescription()
	{
		//
		// Return the value of the instance field.
		//
		return this.description;
	}

	/**
	 * The getters return the live vectors, so changes made by a caller show up in every later
	 * render and binding.
	 */
	public Vector getInputs()
	{
		//
		// Return the value of the instance field.
		//
		return this.inputs;
	}

	public Vector getNamespaceUris()
	{
		//
		// Return the value of the instance field.
		//
		return this.namespaceUris;
	}

	public Vector getOutputs()
	{
		//
		// Return the value of the instance field.
		//
		return this.outputs;
	}

	public Vector getNamespacePrefixes()
	{
		//
		// Return the value of the instance field.
		//
		return this.namespacePrefixes;
	}
	
	
	
	/**
	 * Joins the non-empty input sources, each preceded by a space. For example, sources "a" and
	 * "b" give " a b", and no sources give "".
	 */
	public String joinSources() 
	{
		String results = "";
		for (int i=0; i<inputs.size(); i++) {
			String source = ((ColumnDefinition)getInputs().get(i)).source;
			if (!OptionUtils.isEmpty(source)) results += " " + source;
		}
		return results;
	}

	/**
	 * Resolves one value per data attribute from posted data, the path and the incoming item,
	 * checks each value, then binds the declared inputs. It returns the bound values; the header
	 * fields are written onto the info item.
	 */
	public DataItem buildRequest(DataItem item, RequestContext xctx) throws ApiException
	{
		DataItem ri = xctx.getInfoItem();
		
		DataItem requestItem  = xctx.getItem("_postdata");
		// The post-data item is made mutable before parsePostData writes into it.
		requestItem.setMutable(true);
		
		DataItem pathInfo = new DataItem("pathinfo_item");
		// A path that parses fills pathInfo and switches the response to a single-entry format.
		if (OptionUtils.parseODataPath(ri.getValue("odata:path",false),pathInfo)) {
			OptionUtils.setOption("FormatAsEntry",xctx.request);
		}
		
		boolean isJson = false;
		// Posted bodies are looked up in a fixed order: odata, then atom, then json. Only a json
		// body sets isJson.
		String postData = ri.getValue("odata:postdata",false);
		if (postData == null)  {
			postData = ri.getValue("atom:postdata",false);
		}
		if (postData==null) {
			postData = ri.getValue("json:postdata",false);
			isJson = (postData!=null);
		}
		if (postData != null) {
			
			OptionUtils.parsePostData(xctx,requestItem,postData,isJson);
			OptionUtils.normalizePostData(requestItem);

			OptionUtils.setOption("FormatAsEntry",xctx.request);
		}
		
		DataItem info = new DataItem("info_item");
		
		Vector keys = new Vector();
		Vector values = null;
		

		for (int ix = 0; ix < this.attributes.size(); ix++)
		{
			ColumnDefinition c = (ColumnDefinition) this.attributes.elementAt(ix);
			// Spaces are removed before the name is parsed, so "Order Id" is read as "OrderId".
			// Any name that still fails to parse stops the request.
			AttributeDef f = OptionUtils.parseAttributeName(c.name.replace(" ", ""));
			if (f==null) {
				throw new ApiException("rsb:info_check","Info could not be processed. An invalid attribute name '" + c.name + "' was used.");
			}
			String v = null;
			
			
			// Key attributes are collected by fullName, so the single-key fallback after the loop
			// can look them up in info.
			if (c.key) {
				keys.add(f.fullName);
			}
			
			// A wildcard attribute that is not also multi-valued is rejected here; only
			// multi-valued names go on to collect values.
			if (f.multiValued || f.wildcard) {
				if (!f.multiValued) {
					throw new ApiException("rsb:info_check","Info could not be processed. An invalid attribute name '" + c.name + "' was used.");
				}
				values = item.getValues(f.name,true);
				
				if (values != null) {
					for (int iz = 0; iz < values.size(); iz++)
					{
						String vEach = (String) values.get(iz);

						if (c.values != null && c.values.size() > 0) {
							String eligibleValues = "";
							int ii = 0;
							// The loop stops at the first match, so ii == size means no match. By
							// then eligibleValues holds every allowed value joined by ", ".
							// Example: values [a, b] and input "c" gives "a, b".
							for (ii = 0; ii < c.values.size(); ii++) {
								if (ii != 0) {eligibleValues += ", ";}
								eligibleValues += c.values.elementAt(ii);
								if (vEach.equals(c.values.elementAt(ii))) break;
							}

							if (ii == c.values.size())
								throw new ApiException("rsb:info_check","The operation " + getDisplayName() + " expects one of the following as a value for the attribute '" + c.name + "'. The eligible values are: " + eligibleValues);
							
						}
						
						// if the control is set to check inputs, then check.
						if (resolveValidate(validateMode) || this.resolveValidate(c.validate)) {
							
							if (!isSafeValue(vEach)) {
								throw ErrorFactory.create("rsb:info_check", "Invalid input for attribute {0} to operation {1}.", new Object[] { c.name, getDisplayName() });
							}
							
						}
						
						
					}
				}
				// All values of the multi-valued name are passed on as they are, after each one
				// has been checked.
				info.addAll(f.name, values);
			}
			else {
				
				// Posted data is searched first, by declared name, then fullName, then name. The
				// incoming item is searched only when none of these is found, so posted values
				// take precedence.
				if (v == null) v = requestItem.getValue(c.name,false);
				if (v == null) v = requestItem.getValue(f.fullName,false);
				if (v == null) v = requestItem.getValue(f.name,false);
				
				// A value carried in the path is also copied onto the info item under "odatapath:"
				// plus the attribute's fullName.
				if (pathInfo.get(f.fullName)!=null) {
					ri.set("odatapath:"+f.fullName, pathInfo.get(f.fullName));
				}
				

				// The single-value rule is checked only against the incoming item, before it is
				// used as a fallback.
				if (item.countValues(f.fullName,true) > 1)
					throw new ApiException("rsb:info_check","The data table " + getDisplayName() + " expects a single value for the attribute '" + c.name + "'. More than one value was provided.");
				
				if (v == null) v = item.get(f.fullName);
				if (v == null) v = item.get(f.name);
				
				if (v != null) {
					if (c.values != null && c.values.size() > 0) {
						String eligibleValues = "";
						int ii = 0;
						for (ii = 0; ii < c.values.size(); ii++) {
							if (ii != 0) eligibleValues += ", ";
							eligibleValues += c.values.elementAt(ii) ;
							if (v.equals(c.values.elementAt(ii)))
								break;
						}

						if (ii == c.values.size())
							throw new ApiException("rsb:info_check","The data table " + getDisplayName() + " expects one of the following as a value for the attribute '" + c.name + "'. The eligible values are: " + eligibleValues);
						
					}
					
					if (resolveValidate(validateMode) || this.resolveValidate(c.validate)) {

						if (!isSafeValue(v)) {
							throw ErrorFactory.create("rsb:info_check", "Invalid input for attribute {0} to operation {1}.", new Object[] { c.name, getDisplayName() });
						}
						
					}
					
			
				}

				// The entry is set even when no value was found.
				info.set(f.fullName, v);
				
			}
			
			
		}
		
	   
		
		if (keys.size() == 1 && info.get((String) keys.elementAt(0)) == null && pathInfo.getValue("_defaultVALUE",false) != null) {
			// we have a primary key as our simple key. we have an empty key on the path.
			// The path carries the key value under _defaultVALUE.
			ri.set("odatapath:"+keys.elementAt(0), pathInfo.getValue("_defaultVALUE",false));
		}
		

		// No user name is passed, so the per-user source fallback in bindInputs does not apply to
		// this path.
		bindInputs(xctx,info,item,null);			
		
		// rows@next is copied from the incoming item only when bindInputs did not already set it.
		String next = "rows@next";
		String rowsNext = item.getValue(next, true);
		if (rowsNext!=null && info.getValue(next, false)==null) {
			info.set(next,rowsNext);
		}		
		
		ri.set("_opname", getDisplayName());
		if (title.length()>0) {
			ri.add("rss:title",title);
		}
		else {
			ri.add("rss:title",getDisplayName());
		}
		ri.add("rss:description",description);
		// A link already on the info item is kept. Otherwise the declared link is used, or else
		// the base URL with "?@html".
		if (ri.count("rss:link")==0) {
			if (link.length()>0) {
				ri.add("rss:link",link);
			}
			else {
				String lf = OptionUtils.getBaseUrl() + "?@html";
				if (lf.length()>0) {
					ri.add("rss:link",lf);
				}
			}
		}

		return info;
	}


	/**
	 * Binds every declared input into the input item, by one of three shapes. A multi-valued name
	 * copies all of its values. A wildcard name copies every matching name from the source. A
	 * simple name needs exactly one value; when none is given, it falls back to the user's stored
	 * value under the input's source, then to the default. Values are checked against the allowed
	 * list, and against isSafeValue when validation is on.
	 */
	private void bindInputs(RequestContext rc, DataItem input, DataItem sourceData, 
			String userName) throws ApiException
	{
		
		for (int i = 0; i < inputs.size(); i++) {
			ColumnDefinition c = (ColumnDefinition) inputs.elementAt(i);
			AttributeDef f = OptionUtils.parseAttributeName(c.name.replace(" ", ""));

			if (f==null) {
				throw ErrorFactory.create("rsb:info_check", "The inputs could not be processed. An invalid attribute name '{0}' was used.", new Object[] { c.name });
			}

			if (f.multiValued || (f.wildcard)) { 
				if (f.multiValued) {
					Vector values  = sourceData.getValues(f.name, true);
					// A required multi-valued input with no values fails before any value is
					// checked.
					if (c.required && (values==null || values.size()==0) ) {
						throw ErrorFactory.create("rsb:info_check", "The attribute {0} is required by {1}.", new Object[] { c.name, getDisplayName() });
					}
					if (values != null) {
						for (int ii = 0; ii < values.size(); ii++) {
							String vEach = (String) values.get(ii);

							if (c.values != null && c.values.size() > 0) {
								String eligibleValues = "";
								int iii = 0;
								for (iii = 0; iii < c.values.size(); iii++) {
									if (iii != 0) { eligibleValues += ", ";}
									eligibleValues += c.values.elementAt(iii);
									if (vEach.equals(c.values.elementAt(iii)))
										break;
								}

								if (iii == c.values.size())
									throw ErrorFactory.create("rsb:info_check", "The operation {0} expects one of the following as a value for the attribute {1}. The eligible values are: {2}.", new Object[] { getDisplayName(), c.name, eligibleValues });
							}
							// if the control is set to check inputs, then check.
							if (resolveValidate(validateMode) || resolveValidate(c.validate)) { 
								if (!isSafeValue(vEach)) {
									throw ErrorFactory.create("rsb:info_check", "Invalid input for attribute {0} to operation {1}.", new Object[] { c.name, getDisplayName() });
								}
							}

						}

					}
					input.addAll(f.name,values);
				}
				else {

					// Every name in the source that matches the wildcard is copied under its own
					// name, and an error is raised only when a required input matches nothing.
					Vector columns = sourceData.findNames(c.name, true);

					if (c.required && columns.size()==0) {
						throw ErrorFactory.create("rsb:info_check", "At least one attribute matching {0} is required to call the operation {1}.", new Object[] { c.name, getDisplayName() });
					}

					for (int ix = 0; ix < columns.size(); ix++) {
						String column = (String) columns.elementAt(ix);
						Vector values  = sourceData.getValues(column, true);

						if (values != null) {
							for (int iz = 0; iz < values.size(); iz++) {
								String vEach = (String) values.get(iz);

								if (c.values != null && c.values.size() > 0) {
									String eligibleValues = "";
									int itr = 0;
									for (itr = 0; itr < c.values.size(); itr++) {
										// Here the allowed values in the message are separated by
										// newlines, not by ", ".
										eligibleValues += ((String) c.values.elementAt(itr)) + '\n';
										if (vEach.equals(c.values.elementAt(itr)))
											break;
									}

									if (itr == c.values.size()) {
										throw ErrorFactory.create("rsb:info_check", "The operation {0} expects one of the following as a value for the attribute {1}. The eligible values are: {2}.", new Object[] { getDisplayName(), c.name, eligibleValues });
									}
								}
								
								// if the control is set to check inputs, then check.
								if  (this.resolveValidate(validateMode) || this.resolveValidate(c.validate)) {
									if (!isSafeValue(vEach)) {
										throw ErrorFactory.create("rsb:info_check", "Invalid input for attribute {0} to operation {1}.", new Object[] { column, getDisplayName() });
									}
								}
							}
						}
						
						// pass along all matched columns
						input.addAll(column,values);
					}
				}

			}
			else {
				boolean found = false;
				String value = null;

				// More than one value is an error; no value leaves found false so that the
				// fallbacks can run.
				int count = sourceData.countValues(f.name, true);
				if (count == 1) {
					found = true;
					value = sourceData.get(f.name);
					if (c.values != null && c.values.size() > 0) {
						String eligibleValues = "";
						int iii = 0;
						for (iii = 0; iii < c.values.size(); iii++) {
							if (iii != 0) { eligibleValues += ", ";}
							eligibleValues += c.values.elementAt(iii);
							if (value.equals(c.values.elementAt(iii)))
								break;
						}

						if (iii == c.values.size())
							throw ErrorFactory.create("rsb:info_check", "The operation {0} expects one of the following as a value for the attribute {1}'. The eligible values are: {2}.", new Object[] { getDisplayName(), c.name, eligibleValues });
					}
					if (resolveValidate(validateMode) || resolveValidate(c.validate)) {
						if (!isSafeValue(value)) {
							throw ErrorFactory.create("rsb:info_check", "Invalid input for attribute {0} to operation {1}.", new Object[] { c.name, getDisplayName() });
						}
					}
				}
				else if (count > 1) {
					throw ErrorFactory.create("rsb:info_check", "The operation {0} expects a single value for the attribute {1}. More than one value was provided.", new Object[] { getDisplayName(), c.name });
				}

				// fall back to the value stored for the user under the input's source
				if (!found && !OptionUtils.isEmpty(c.source)) {
					String stored = null;
					// A stored value is looked up only when a user name is given. prepareOutput
					// passes the request's user; buildRequest passes null.
					if (stored == null && userName != null) {
						stored = new UserValues(userName).get(c.source);
					}
					if (stored != null) {
						value = stored;
						found = true;
					}
				}

				// The default is the last fallback. For example, an input "limit" with default
				// "10" and no request value binds "10".
				if (!found && c.defaultValue != null) {
					value = c.defaultValue;
					found = true;
				}

				if (c.required && !found) {
					throw ErrorFactory.create("rsb:info_check", "The attribute {0} is required by {1}.", new Object[] { c.name, getDisplayName() });
				}

				// When an optional input has no value, no stored value and no default, it is left
				// out of the input item entirely.
				if (found) {
					input.set(f.name, value);
				}
			}
		}

	}

	
	
	/**
	 * Binds the inputs with the request's user name, fills the info item headers, and declares the
	 * namespaces on the output item. It returns the bound input values.
	 */
	public DataItem prepareOutput(DataItem requestItem, RequestContext xctx) throws ApiException {

		DataItem responseInfo = xctx.getOutputItem();
		DataItem ri = xctx.getInfoItem();
		
		DataItem info = new DataItem("info_item");
		String userName = xctx.request.userName;

		bindInputs(xctx,info,requestItem,userName);			
			
		ri.set("_opname", getDisplayName());
		if (title.length()>0) {
			ri.add("rss:title",title);
		}
		else {
			ri.add("rss:title",getDisplayName());
		}
		ri.add("rss:description",description);
		if (ri.count("rss:link")==0) {
			if (link.length()>0) {
				ri.add("rss:link",link);
			}
			else {
				String lf = OptionUtils.getBaseUrl() + "?@html";
				if (lf.length()>0) {
					ri.add("rss:link",lf);
				}
			}
		}
		
		// treatas is added only when the info item has none and one was declared.
		if (ri.count("rss:treatas") == 0 && treatAs!=null)  {
			ri.add("rss:treatas",treatAs);
		}
		
		// the first prefix is handled last and becomes the default
		for (int i = namespacePrefixes.size()-1; i >= 0 && i < namespacePrefixes.size(); i--) {
			String prefix = (String) namespacePrefixes.elementAt(i);
			String uri = (String) namespaceUris.elementAt(i);
			responseInfo.addNamespace(prefix, uri);

			if (i == 0) {
				responseInfo.setDefaultPrefix(prefix);
				defaultPrefix = prefix;
			}
		}
		
		return info;
	}

	
	/**
	 * Writes the description as parallel value lists that the DataItem constructor reads back.
	 * Either inputs, outputs and namespaces are written, or data attributes are written, never
	 * both. Allowed values are joined with "," and no spaces; loadParams splits them and trims
	 * them again.
	 */
	public void writeInfoTo(DataItem item) {
		item.set("info:operation",this.operationName);
		item.set("info:operation@title",this.title);
		item.set("info:operation@description",this.description);
		item.set("info:operation@methods",this.methods);
		
		
		if (this.attributes.size() == 0) {

			Vector nsName = new Vector();
			Vector nsNs = new Vector();

			for (int i = 0; i < namespacePrefixes.size(); i++) {
				String prefix = (String) this.namespacePrefixes.elementAt(i);
				String uri = (String) this.namespaceUris.elementAt(i);
				nsName.add(prefix);
				nsNs.add(uri);
			}
			
			item.addAll("info:prefix",nsName);
			item.addAll("info:prefix@ns",nsNs);
			
			Vector inName = new Vector();
			Vector inDescription = new Vector();
			Vector inDefault = new Vector();
			Vector inSrc = new Vector();
			Vector inStyle = new Vector();
			Vector inGroup = new Vector();
			Vector inType = new Vector();
			Vector inOther = new Vector();
			Vector inAlias = new Vector();
			Vector inKey = new Vector();
			Vector inValue = new Vector();
			Vector inRequired = new Vector();
			Vector inNullDefault = new Vector();
			
			for (int i=0; i < inputs.size(); i++) {
				ColumnDefinition c = (ColumnDefinition) inputs.elementAt(i);
				inName.add(c.name);
				inDescription.add(c.description);

				// A null default is written as "" with nulldefault "true", so that loadParams can
				// tell it apart from an empty default.
				if (c.defaultValue==null) {
					inDefault.add("");
					inNullDefault.add("true");
				}
				else {
					inDefault.add(c.defaultValue);
					inNullDefault.add("false");
				}

				inSrc.add(c.source);
				inStyle.add(c.style);
				inGroup.add(c.group);
				inType.add(c.dataType);
				inOther.add(c.other);
				inAlias.add(c.alias);
				inKey.add((c.key) ? "true" : "false" );
				String joinedValues = "";
				if (c.values!=null && c.values.size()>0) {
					for (int ii = 0; ii<c.values.size(); ii++) {					
						if (ii!=0) joinedValues+= ",";
						joinedValues += c.values.elementAt(ii);
					}
				}
				inValue.add(joinedValues);
				inRequired.add("" + c.required);
			}
			
			item.addAll("info:input",inName);
			item.addAll("info:input@description",inDescription);
			item.addAll("info:input@default",inDefault);
			item.addAll("info:input@nulldefault",inNullDefault);
			item.addAll("info:input@source",inSrc);
			item.addAll("info:input@style",inStyle);
			item.addAll("info:input@group",inGroup);
			item.addAll("info:input@datatype",inType);
			item.addAll("info:input@value",inValue);
			item.addAll("info:input@other",inOther);
			item.addAll("info:input@alias",inAlias);
			item.addAll("info:input@key",inKey);
			item.addAll("info:input@required",inRequired);
			
			Vector outName = new Vector();
			Vector outType = new Vector();
			Vector outDescription = new Vector();
			Vector outOther = new Vector();
			Vector outAlias = new Vector();
			for (int i=0; i < outputs.size(); i++) {
				ColumnDefinition co = (ColumnDefinition) outputs.elementAt(i);
				outName.add(co.name);
				outDescription.add(co.description);
				outType.add(co.dataType);
				outOther.add(co.other);
				outAlias.add(co.alias);
			}
			item.addAll("info:output",outName);
			item.addAll("info:output@description",outDescription);
			item.addAll("info:output@datatype",outType);
			item.addAll("info:output@other",outOther);
			item.addAll("info:output@alias",outAlias);
			
			
		}
		else {
			Vector attrName = new Vector();
			Vector attrDescription = new Vector();
			Vector attrStyle = new Vector();
			Vector attrType = new Vector();
			Vector attrOther = new Vector();
			Vector attrAlias = new Vector();
			Vector attrKey = new Vector();
			Vector attrValue = new Vector();
			Vector attrReadonly = new Vector();
			
			for (int i=0; i < attributes.size(); i++) {
				ColumnDefinition c = (ColumnDefinition) attributes.elementAt(i);
				attrName.add(c.name);
				attrDescription.add(c.description);
				
				attrStyle.add(c.style);
				attrType.add(c.dataType);
				attrOther.add(c.other);
				attrAlias.add(c.alias);
				attrKey.add((c.key) ? "true" : "false" );
				attrReadonly.add((c.readOnly) ? "true" : "false" );
				
				String joinedValues = "";
				if (c.values!=null && c.values.size()>0) {
					for (int ii = 0; ii<c.values.size(); ii++) {					
						if (ii!=0) joinedValues+= ",";
						joinedValues += c.values.elementAt(ii);
					}
				}
				attrValue.add(joinedValues);	
			}
			
			
			item.addAll("info:attr",attrName);
			item.addAll("info:attr@description",attrDescription);
			item.addAll("info:attr@style",attrStyle);
			item.addAll("info:attr@datatype",attrType);
			item.addAll("info:attr@value",attrValue);
			item.addAll("info:attr@other",attrOther);
			item.addAll("info:attr@alias",attrAlias);
			item.addAll("info:attr@key",attrKey);
			item.addAll("info:attr@readonly",attrReadonly);
		}	
			
	}
	
	
	/**
	 * Renders an info XML element in one of the two layouts. Optional attributes are written only
	 * when non-empty, and required is written as "True" or "False". Input descriptions and
	 * defaults are escaped; for attrs the name, description and values are escaped.
	 */
	public String toInfoXml() {
		String info = "";
		String startTag = "<info xmlns:rsb=\"http://www.acme.example/ns?RsbOps/v2/\" ";
		startTag += "xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\" ";
		startTag += "title=\"" + this.title + "\"";
		startTag += " methods=\"" + this.methods + "\"";
		startTag += " description=\"" + this.getDescription() + "\">\n";
		
		info += startTag;
		
		if (this.attributes.size() == 0) {
		
			for (int i = 0; i < namespacePrefixes.size(); i++) {
				String prefix = (String)namespacePrefixes.elementAt(i);
				String ns = (String)namespaceUris.elementAt(i);
				info += "<ns prefix=\"" + prefix + "\" name=\"" + ns + "\"/>\n";
			}
			
			for (int i=0; i < inputs.size(); i++) {
				ColumnDefinition c = (ColumnDefinition)inputs.elementAt(i);
				
				info += "<input name=\"" + c.name + "\" ";
				info += "description=\"" + OptionUtils.escapeXml(c.description) + "\" "; 
				if (!OptionUtils.isEmpty(c.defaultValue)) {
					info += "default=\"" + OptionUtils.escapeXml(c.defaultValue) + "\" ";
				}
				if (!OptionUtils.isEmpty(c.source)) {
					info += "source=\"" + c.source + "\" ";
				}
				if (!OptionUtils.isEmpty(c.style)) {
					info += "style=\"" + c.style + "\" ";
				}
				if (!OptionUtils.isEmpty(c.group)) {
					info += "group=\"" + c.group + "\" ";
				}
				if (!OptionUtils.isEmpty(c.dataType)) {
					info += "xs:type=\"" + c.dataType + "\" ";
				}
				if (!OptionUtils.isEmpty(c.other)) {
					info += "other=\"" + c.other + "\" ";
				}
				if (!OptionUtils.isEmpty(c.alias)) {
					info += "alias=\"" + c.alias + "\" ";
				}
				
				if (c.key) {
					info += "key=\"true\" ";
				}
				
				if (c.values!=null && c.values.size() > 0)  {
					info += "values=\"";
					for (int z=0; z<c.values.size(); z++) {
						if (z!=0) info += ",";
						info += c.values.elementAt(z);
					}
					info += "\" ";
				}
				
				info += "required=\"" + (c.required ? "True":"False") + "\" ";
				info += "/>\n";	
				
			}
			
			for (int i=0; i < outputs.size(); i++) {
				ColumnDefinition c = (ColumnDefinition) outputs.elementAt(i);
				info += "<output name=\"" + c.name + "\" ";
				if (!OptionUtils.isEmpty(c.dataType)) {
					info += "xs:type=\"" + c.dataType + "\" ";
				}
				if (!OptionUtils.isEmpty(c.other)) {
					info += "other=\"" + c.other + "\" ";
				}
				if (!OptionUtils.isEmpty(c.alias)) {
					info += "alias=\"" + c.alias + "\" ";
				}
				
				info += "description=\"" + c.description + "\"/>\n";				
			}
			
		}
		else {
			for (int i=0; i < attributes.size(); i++) {
				ColumnDefinition c = (ColumnDefinition) attributes.elementAt(i);
				
				info += "<attr name=\"" + OptionUtils.escapeXml(c.name) + "\" ";
				info += "description=\"" + OptionUtils.escapeXml(c.description) + "\" ";
									
				if (!OptionUtils.isEmpty(c.style)) {
					info += "style=\"" + c.style + "\" ";
				}
				
				if (!OptionUtils.isEmpty(c.dataType)) {
					info += "xs:type=\"" + c.dataType + "\" ";
				}
				
				if (!OptionUtils.isEmpty(c.columnSize)) {
					info += "columnsize=\"" + c.columnSize  + "\" ";
				}
				
				if (!OptionUtils.isEmpty(c.other)) {
					info += "other=\"" + c.other + "\" ";
				}
				if (!OptionUtils.isEmpty(c.alias)) {
					info += "alias=\"" + c.alias + "\" ";
				}
				
				if (c.key) {
					info += "key=\"true\" ";
				}
				
				if (c.values!=null && c.values.size() > 0)  {
					info += "values=\"";
					for (int z=0; z<c.values.size(); z++) {
						if (z!=0) info += ",";
						info += OptionUtils.escapeXml((String)c.values.elementAt(z));
					}
					info += "\" ";
				}
				info += "/>\n";							
				
			}
			
		}
		
		info += "</info>";
		return info;
	}
	
	
	
	/**
	 * Builds the JSON by string concatenation, passing every text value through JsonEscaper. The
	 * attrs, inputs and outputs arrays are always present, even when empty. key is a JSON boolean,
	 * but required is written as the string "true" or "false".
	 */
	public String toJson() {
		String json = "";
		
		json += "{\"name\":\"" + JsonEscaper.escape(this.title) + "\",";
		json += "\"description\":\"" + JsonEscaper.escape(this.getDescription()) + "\",";
		json += "\"methods\":[";
		
		// The methods text is split on commas, so "GET,POST" gives two entries in the array.
		String[] methodNames  = ResponseFactory.split(this.methods,",",true,false);
		for (int i=0; i<methodNames.length; i++) {
			if (i>0) json += ",";
			json += "\"" + JsonEscaper.escape(methodNames[i]) + "\"";
		}
		
		json += "],";
		
		json += "\"attrs\": [";
		for (int i=0; i < attributes.size(); i++) {
			if (i>0) json += ",";
			ColumnDefinition c = (ColumnDefinition)attributes.elementAt(i);
			json += "{\"name\":\"" + JsonEscaper.escape(c.name) + "\"";
			json += ",\"description\":\"" + JsonEscaper.escape(c.description) + "\"";
			json += ",\"alias\":\"" + JsonEscaper.escape(c.alias) + "\"";
			json += ",\"key\":" + (c.key ? "true":"false");
			json += ",\"type\":\"" + JsonEscaper.escape(c.dataType) + "\"";
			if (c.values!=null && c.values.size() > 0)  {
				json += ",\"values\": [";
				for (int j=0; j<c.values.size(); j++) {
					if (j!=0) json+=",";
					json += "\"" + JsonEscaper.escape((String) c.values.elementAt(j)) + "\"";
				}
				json += "]";
			}
			
			json += "}";
		}
		
		json += "],";
		
		json += "\"inputs\": [";


		for (int i=0; i < inputs.size(); i++) {
			if (i>0) json += ",";
			ColumnDefinition c = (ColumnDefinition)inputs.elementAt(i);
			json += "{\"name\":\"" + JsonEscaper.escape(c.name) + "\"";
			json += ",\"description\":\"" + JsonEscaper.escape(c.description) + "\"";
			json += ",\"default\":\"" + JsonEscaper.escape(c.defaultValue) + "\"";
			json += ",\"source\":\"" + JsonEscaper.escape(c.source) + "\"";
			json += ",\"alias\":\"" + JsonEscaper.escape(c.alias) + "\"";
			json += ",\"key\":" + (c.key ? "true":"false");
			json += ",\"required\":\"" + (c.required ? "true" : "false") + "\"";
			json += ",\"type\":\"" + JsonEscaper.escape(c.dataType) + "\"";
			if (c.values!=null && c.values.size() > 0)  {
				json += ",\"values\": [";
				for (int j=0; j<c.values.size(); j++) {
					if (j!=0) json+=",";
					json += "\"" + JsonEscaper.escape((String) c.values.elementAt(j)) + "\"";
				}
				json += "]";
			}

			json += "}";
		} 

		json += "],";
		
		json += "\"outputs\": [";
		for (int i=0; i < outputs.size(); i++) {
			if (i>0) json += ",";
			ColumnDefinition c = (ColumnDefinition) outputs.elementAt(i);
			json += "{\"name\":\"" + JsonEscaper.escape(c.name) + "\"";
			json += ",\"description\":\"" + JsonEscaper.escape(c.description) + "\"";
			json += ",\"alias\":\"" + JsonEscaper.escape(c.alias) + "\"";
			json += ",\"type\":\"" + JsonEscaper.escape(c.dataType) + "\"";
			json += "}";
		}
		
		json += "]";
		
		json += "}";
		
		return json;
		
	}
	
	
	/**
	 * Renders every non-empty field of the description as an rsb:info element, writing namespaces,
	 * inputs, attrs and outputs in that order regardless of which layout is in use. Namespaces use
	 * the "pref" attribute name, which onElementStart matches by prefix.
	 */
	public String toRsbXml() {
		String info = "";
		String startTag = "<rsb:info ";

		if (!OptionUtils.isEmpty(this.title)) startTag += "title=\"" + this.title + "\" ";
		if (!OptionUtils.isEmpty(this.description)) startTag += "description=\"" + this.description + "\" ";
		if (!OptionUtils.isEmpty(this.url)) startTag += "url=\"" + this.url + "\" ";
		if (!OptionUtils.isEmpty(this.style)) startTag += "style=\"" + this.style + "\" ";
		if (!OptionUtils.isEmpty(this.link)) startTag += "link=\"" + this.link + "\" ";
		if (this.strict) startTag += "strict=\"true\" ";
		if (!OptionUtils.isEmpty(this.treatAs)) startTag += "treatas=\"" + this.treatAs + "\" ";
		if (!OptionUtils.isEmpty(this.keywords)) startTag += "keywords=\"" +this.keywords + "\" ";
		if (!OptionUtils.isEmpty(this.properties)) startTag += "properties=\"" + this.properties + "\" ";
		if (!OptionUtils.isEmpty(this.connection)) startTag += "connection=\"" + this.connection + "\" ";
		// validate is written only when it was set, so an undefined -1 stays undefined.
		if (this.validateMode != -1) {
			startTag += "validate=\"" + ((validateMode==1)?"true":"false") + "\" ";
		}
		
		info += startTag + ">\n";

		for (int i = 0; i < namespacePrefixes.size(); i++) {
			String prefix = (String)namespacePrefixes.elementAt(i);
			String ns = (String)namespaceUris.elementAt(i);
			info += "<ns pref=\"" + prefix + "\" name=\"" + ns + "\"/>\n";
		}

		for (int i=0; i < inputs.size(); i++) {
			ColumnDefinition c = (ColumnDefinition)inputs.elementAt(i);
			info += "<input name=\"" + c.name + "\" ";
			info += "description=\"" + OptionUtils.escapeXml(c.description) + "\" "; 
			if (!OptionUtils.isEmpty(c.defaultValue)) {
				info += "default=\"" + OptionUtils.escapeXml(c.defaultValue) + "\" ";
			}
			if (!OptionUtils.isEmpty(c.source)) {
				info += "source=\"" + c.source + "\" ";
			}
			if (!OptionUtils.isEmpty(c.style)) {
				info += "style=\"" + c.style + "\" ";
			}
			if (!OptionUtils.isEmpty(c.group)) {
				info += "group=\"" + c.group + "\" ";
			}
			if (!OptionUtils.isEmpty(c.dataType)) {
				info += "xs:type=\"" + c.dataType + "\" ";
			}
			if (!OptionUtils.isEmpty(c.other)) {
				info += "other=\"" + c.other + "\" ";
			}
			if (!OptionUtils.isEmpty(c.alias)) {
				info += "alias=\"" + c.alias + "\" ";
			}
			if (!OptionUtils.isEmpty(c.properties)) {
				info += "properties=\"" + c.properties + "\" ";
			}
			if (c.key) {
				info += "key=\"true\" ";
			}
			if (c.validate!=-1) {
				info += "validate=\"" + ( (c.validate==1) ?"true":"false") + "\" ";
			}
			if (c.values!=null && c.values.size() > 0)  {
				info += "values=\"";
				for (int z=0; z<c.values.size(); z++) {
					if (z!=0) info += ",";
					info += c.values.elementAt(z);
				}
				info += "\" ";
			}
			
			info += "required=\"" + (c.required ? "True":"False") + "\" ";
			info += "/>\n";	
			
		}

		for (int i=0; i < attributes.size(); i++) {
			ColumnDefinition c = (ColumnDefinition) attributes.elementAt(i);

			info += "<attr name=\"" + OptionUtils.escapeXml(c.name) + "\" ";
			info += "description=\"" + OptionUtils.escapeXml(c.description) + "\" ";
			if (!OptionUtils.isEmpty(c.style)) {
				info += "style=\"" + c.style + "\" ";
			}
			if (!OptionUtils.isEmpty(c.dataType)) {
				info += "xs:type=\"" + c.dataType + "\" ";
			}
			if (!OptionUtils.isEmpty(c.other)) {
				info += "other=\"" + c.other + "\" ";
			}
			if (!OptionUtils.isEmpty(c.alias)) {
				info += "alias=\"" + c.alias + "\" ";
			}
			if (!OptionUtils.isEmpty(c.properties)) {
				info += "properties=\"" + c.properties + "\" ";
			}
			if (!OptionUtils.isEmpty(c.columnSize)) {
				info += "columnsize=\"" + c.columnSize  + "\" ";
			}
			if (!OptionUtils.isEmpty(c.scale)) {
				info += "scale=\"" + c.scale  + "\" ";
			}
			if (!OptionUtils.isEmpty(c.references)) {
				info += "reference=\"" + c.references  + "\" ";
			}
			if (!OptionUtils.isEmpty(c.defaultValue)) {
				info += "default=\"" + OptionUtils.escapeXml(c.defaultValue)  + "\" ";					
			}
			if (c.key) {
				info += "key=\"true\" ";
			}
			if (c.readOnly) {
				info += "readonly=\"true\" ";
			}
			
			if (c.values!=null && c.values.size() > 0)  {
				info += "values=\"";
				for (int z=0; z<c.values.size(); z++) {
					if (z!=0) info += ",";
					info += OptionUtils.escapeXml((String)c.values.elementAt(z));
				}
				info += "\" ";
			}
			
			info += "required=\"" + (c.required ? "True":"False") + "\" ";
			info += "/>\n";							
		}

		for (int i=0; i < outputs.size(); i++) {
			ColumnDefinition c = (ColumnDefinition) outputs.elementAt(i);
			info += "<output name=\"" + c.name + "\" ";
			if (!OptionUtils.isEmpty(c.dataType)) {
				info += "xs:type=\"" + c.dataType + "\" ";
			}
			if (!OptionUtils.isEmpty(c.group)) {
				info += "group=\"" + c.group + "\" ";
			}
			if (!OptionUtils.isEmpty(c.columnSize)) {
				info += "columnsize=\"" + c.columnSize  + "\" ";
			}
			if (!OptionUtils.isEmpty(c.other)) {
				info += "other=\"" + c.other + "\" ";
			}
			if (!OptionUtils.isEmpty(c.alias)) {
				info += "alias=\"" + c.alias + "\" ";
			}
			info += "description=\"" + c.description + "\"/>\n";				
		}

		info += "</rsb:info>";
		return info;
		
	}
	
	/**
	 * Splits "key=value" pairs on semicolons and trims both sides. Keys are lower-cased, while
	 * values keep their case. A pair without "=" is ignored, and "x=" stores "". For example,
	 * "a=1; B = two;c" gives {a=1, b=two}, and "a=b=c" gives a="b=c". Empty input returns null.
	 */
	private HashMap<String,String> parseCompileOptions(String  s) {
		if (!OptionUtils.isEmpty(s)) {
			HashMap<String,String> options = new HashMap<String,String>();
			String[] pairs = s.split(";");
			for (String pair : pairs) {
				if (!OptionUtils.isEmpty(pair)) {
					String prop = "",val="";
					int eq = pair.indexOf('=');
					if (eq>-1) {
						prop = pair.substring(0,eq).trim();
						if ((eq+1)<pair.length()) {
							val = pair.substring(eq+1).trim();
						}
						options.put(prop.toLowerCase(), val );
					}	
				}
			}

			return options;
		}
		else return null;
		}
	
	/**
	 * The lookup ignores case. It returns null when no options were parsed, when the name is
	 * empty, or when the key is absent.
	 */
	public String getCompileOption(String name) {
		if (this.compileOptions!=null && !OptionUtils.isEmpty(name) && this.compileOptions.containsKey(
				name.toLowerCase())) {
			return this.compileOptions.get(name.toLowerCase());
		}
		else return null;
	}
	
	/**
	 * The fallback is used only for null. A stored empty value "" is returned as it is.
	 */
	public String getCompileOptionOr(String name, String or) {
		String option = getCompileOption(name);
		return (option==null) ? or : option;
	}


  public void setMode(int mode) {
    this.mode = mode;
  }

  public void setFilter(String filter) {
    this.filter = filter;

  }

  /**
   * A null or empty argument keeps the current methods.
   */
  public void setMethods(String methods) {
	  if (methods != null && !methods.equals("")) {
		  this.methods = methods;
	  }
  }

  public String getMethods() {
	  return methods;
  }

	/**
	 * Null and strings shorter than 7 characters are accepted, since neither searched tag (each 7
	 * characters long) fits in them. Longer strings are canonicalized before the search.
	 */
	private static boolean isSafeValue(String s) {

		if (s == null)
			return true;
		if (s.length() < 7)
			return true;

		// conservative check: reject values carrying script or iframe tags
		String plain = OptionUtils.canonicalize(s);
		return !(plain.contains("<script") ||  plain.contains("<iframe"));

	}



}
