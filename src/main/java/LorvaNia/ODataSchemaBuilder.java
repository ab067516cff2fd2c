/*
 * Builds an XML entity model that describes one OData table, so a client can create, read, update
 * and delete its rows, and streams it to the response as a downloadable .ect attachment.
 * generateSchema reads the table name, title, application name, link and comma-separated settings
 * from the request input. It finds the table's column metadata in the top context frame or in the
 * named operation, and collects the key columns. It then writes the LobSystem header and instance
 * and calls five method writers in a fixed order that nests the XML: Create opens Identifiers and
 * Methods, and Delete closes every element up to Model. All writers append to one shared
 * StringBuffer, which sendResponse writes out and then resets; an ApiException replaces the
 * partial XML with a plain error line.
 */
package LorvaNia;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Each instance keeps request state in its fields between calls. params, settings and keyColumns
 * are filled during generateSchema and never cleared, and output accumulates until sendResponse or
 * writeError resets it.
 */
public class ODataSchemaBuilder implements ServiceHandler
{
	/**
	 * Request input holding the odata:* attributes; it is assigned lazily on the first
	 * generateSchema call rather than in prepare.
	 */
	private DataItem params = null;
	/**
	 * Single buffer that every write method appends to, in document order; sendResponse turns it
	 * into bytes and then replaces it with an empty buffer.
	 */
	private StringBuffer output = new StringBuffer();
	/**
	 * Lower-cased setting names mapped to raw values, parsed from the odata:sharepoint attribute;
	 * generateSchema and writeReadAllMethod read it with lower-case keys.
	 */
	private Hashtable<String, String> settings = new Hashtable<String, String>();
	/**
	 * Operation whose attributes list supplies the ColumnDefinition for every column written into
	 * the model.
	 */
	private OperationInfo table = null;
	/**
	 * Key column name to ColumnDefinition; enumeration follows the Hashtable's own order, not the
	 * column order in table.attributes.
	 */
	private Hashtable keyColumns = new Hashtable();
	/**
	 * Table name with dots turned to underscores, then XML-escaped; every writer puts it straight
	 * into attributes and text without escaping it again.
	 */
	private String tableName = "";
	
	/**
	 * Does nothing; all setup happens inside generateSchema.
	 */
	@Override
	public void init(RequestContext ctx) throws ApiException
	{
	}
	
	/**
	 * Ignores paras; generateSchema takes its input from ctx.getInput() instead.
	 */
	@Override
	public void prepare(RequestContext ctx, DataItem paras) throws ApiException
	{
	}
	
	/**
	 * Discards whatever XML was buffered so far and sends plain text of the form
	 * rsb:ecode::<code>,rsb:emessage::<message> in its place. If sendResponse fails here, its
	 * ApiException propagates to the caller.
	 */
	@Override
	public void writeError(RequestContext ctx, ApiException ex) throws ApiException
	{
		output = new StringBuffer();
		output.append("rsb:ecode::" + ex.getCode()).append(",");
		output.append("rsb:emessage::" + ex.getMessage());
		
		sendResponse(ctx);
	}
	
	/**
	 * Reads and validates the input, resolves the table metadata, the account and the service
	 * link, writes the model header, and then delegates the Entity body to the method writers. It
	 * sends either the full document or an error line.
	 */
	@Override
	public void generateSchema(RequestContext ctx) throws ApiException
	{
		String entityTitle = "", entityLink = "", entityApplicationName = "";
		
		// Later calls on the same instance keep the first input rather than re-reading it.
		if (this.params == null) this.params = ctx.getInput();
		
		// The table name is the only mandatory input; without it nothing is written and the
		// exception goes straight to the caller, not to writeError.
		if (StringUtils.isNullOrEmpty(this.params.getAttribute("odata:table")))
		{
			throw new ApiException("GetSharePointSchema", "The table must have a table name.");
		}
		
		this.tableName = this.params.getAttribute("odata:table");
		
		// Only a dot after the first character triggers the StringUtils.replaceAll call with "."
		// and "_". For example, dbo.Orders is intended to become dbo_Orders, while a name whose
		// only dot is at index 0 is left untouched.
		if (this.tableName.indexOf(".") > 0) this.tableName = StringUtils.replaceAll(this.tableName, ".", "_");
		
		// Fallback name, used only if the table name is empty after the replacement.
		String fileName = "Export.ect";
		if (!StringUtils.isNullOrEmpty(tableName)) fileName = this.tableName + ".ect";
		
		// The header is set only when the context carries an _httpheaders item. It uses the
		// unescaped table name, because escaping happens on the next step.
		if (ctx.getItem("_httpheaders") != null) ctx.getItem("_httpheaders").setValue("Content-Disposition", "attachment; filename="+fileName);
		
		// Escaping here, once, lets all later concatenations drop tableName into attribute values
		// and element text directly.
		this.tableName = xmlEscape(this.tableName);
		
		// Get the table metadata
		if (ctx.state.frames.size() > 0)
		{
			// When frames exist, the top frame's operation wins and _opname is not consulted.
			ContextFrame frame = (ContextFrame)ctx.state.frames.peek();
			if (frame != null) this.table = frame.getOperation();
		}
		else
		{
			// Without frames, the operation is looked up by the _opname input attribute; if that
			// is absent, table stays as it was.
			String opName = this.params.lookupAttribute("_opname", false);
			if (opName != null) this.table = (OperationInfo)ctx.state.operations.get(opName);
		}
		
		// Setting keys
		String connectionSettingsId = "odataconnectionsettingsid";
		String targetApplicationId = "targetapplicationid";
		String authenticationMode = "authmode";
		
		// Get the account from the request
		ServiceContext svcContext = ContextProvider.getCurrent();
		// The account is resolved from the first non-null source, in this order: the query
		// parameter, the header, the parameter with an @ prefix, and finally a path segment
		// beginning with @.
		String account = svcContext.getRequest().getParameter(AccountKeys.ACCOUNT_PARAMETER);
		if (account == null) account = svcContext.getRequest().getHeader(AccountKeys.ACCOUNT_HEADER);
		if (account == null) account = svcContext.getRequest().getParameter("@" + AccountKeys.ACCOUNT_KEY);
	
		if (account == null) account = extractSegmentAfterAt(svcContext.getRequest());
		
		if (this.params != null)
		{
			// xmlEscape passes null through, and StringBuffer appends or concatenates a null
			// String as the text null.
			entityTitle = xmlEscape(this.params.getAttribute("odata:title"));
			entityApplicationName = xmlEscape(this.params.getAttribute("odata:appname"));
			
			// Parse the settings
			if (!StringUtils.isNullOrEmpty(this.params.getAttribute("odata:sharepoint")))
			{
				// Fills this.settings before any setting is looked up below or in
				// writeReadAllMethod.
				parseSettings(this.params.getAttribute("odata:sharepoint"));
			}
			
			// Get the link
			if (!StringUtils.isNullOrEmpty(this.params.getAttribute("odata:link")))
			{
				entityLink = this.params.getAttribute("odata:link");
				int pos = entityLink.lastIndexOf("api.rsc/");
				if (pos > -1) entityLink = entityLink.substring(0,pos) + "api.rsc/";
				
				if (!StringUtils.isNullOrEmpty(account)) entityLink += "@" + account + "/";
			}
		}
		
		// Write the schema
		this.output.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		this.output.append("<Model xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" Name=\"" + entityApplicationName + " OData Schema\" xmlns=\"http://schemas.microsoft.com/windows/2007/BusinessDataCatalog\">\r\n");
		this.output.append("  <LobSystems>\r\n");
		this.output.append("    <LobSystem Name=\"").append(entityApplicationName).append("\" Type=\"OData\">\r\n");
		this.output.append("      <Properties>\r\n");
		
		// ODataConnectionSettingsId appears only when the connectionsettingsid setting was given.
		if (this.settings.containsKey(connectionSettingsId))
		{
			this.output.append("              <Property Name=\"ODataConnectionSettingsId\" Type=\"System.String\">" + xmlEscape(this.settings.get(connectionSettingsId)) + "</Property>\r\n");
		}
		
		this.output.append("        <Property Name=\"ODataServiceMetadataUrl\" Type=\"System.String\">").append(xmlEscape(entityLink + "$metadata")).append("</Property>\r\n");
		
		// The authmode setting overrides the PassThrough default; the instance properties below
		// repeat the same choice.
		if (this.settings.containsKey(authenticationMode))
		{
			this.output.append("       <Property Name=\"ODataServiceMetadataAuthenticationMode\" Type=\"System.String\">" + xmlEscape(this.settings.get(authenticationMode)) + "</Property>\r\n");
		}
		else
		{
			this.output.append("       <Property Name=\"ODataServiceMetadataAuthenticationMode\" Type=\"System.String\">PassThrough</Property>\r\n");
		}
		this.output.append("        <Property Name=\"ODataServicesVersion\" Type=\"System.String\">2.0</Property>\r\n");
        this.output.append("        <Property Name=\"AllowInsecureTokenExchange\" Type=\"System.Boolean\">true</Property>\r\n");
        this.output.append("      </Properties>\r\n");
        this.output.append("      <AccessControlList>\r\n");
        // The same entry, granting Edit, Execute, SelectableInClients and SetPermissions, is
        // repeated on the LobSystem, the Entity and every Method and MethodInstance.
        this.output.append("        <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
        this.output.append("          <Right BdcRight=\"Edit\" />\r\n");
        this.output.append("          <Right BdcRight=\"Execute\" />\r\n");
        this.output.append("          <Right BdcRight=\"SelectableInClients\" />\r\n");
        this.output.append("          <Right BdcRight=\"SetPermissions\" />\r\n");
        this.output.append("        </AccessControlEntry>\r\n");
        this.output.append("      </AccessControlList>\r\n");

        
        // LobSystem instances
        
        this.output.append("      <LobSystemInstances>\r\n");
        // Instance name is the application name and the title joined by a space.
        this.output.append("        <LobSystemInstance Name=\"" + entityApplicationName + " " + entityTitle + "\"> \r\n");
        this.output.append("         <Properties>\r\n");
        
        // Both single sign-on properties are written together, and only when the
        // targetapplicationid setting is present.
        if (this.settings.containsKey(targetApplicationId))
        {
        	this.output.append("          <Property Name=\"SsoApplicationId\" Type=\"System.String\">" + xmlEscape(this.settings.get(targetApplicationId)) +"</Property>\r\n");
        	this.output.append("          <Property Name=\"SsoProviderImplementation\" Type=\"System.String\">Microsoft.Office.SecureStoreService.Server.SecureStoreProvider, Microsoft.Office.SecureStoreService, Version=15.0.0.0, Culture=neutral, PublicKeyToken=71e9bce111e9429c</Property>\r\n");
        }
        
        // The service URL is the trimmed link without $metadata; it is empty when no odata:link
        // was given.
        this.output.append("          <Property Name=\"ODataServiceUrl\" Type=\"System.String\">" + xmlEscape(entityLink) + "</Property>\r\n");
        
        if (this.settings.containsKey(authenticationMode))
        {
        	this.output.append("          <Property Name=\"ODataServiceAuthenticationMode\" Type=\"System.String\">" + xmlEscape(this.settings.get(authenticationMode)) + "</Property>\r\n");
        }
        else
        {
        	this.output.append("          <Property Name=\"ODataServiceAuthenticationMode\" Type=\"System.String\">PassThrough</Property>\r\n");
        }
        
        // Feed format, Accept-Language forwarding and token exchange are written as fixed values
        // for every table.
        this.output.append("          <Property Name=\"ODataFormat\" Type=\"System.String\">application/atom+xml</Property>\r\n");
        this.output.append("          <Property Name=\"HttpHeaderSetAcceptLanguage\" Type=\"System.Boolean\">true</Property>\r\n");
        this.output.append("          <Property Name=\"AllowInsecureTokenExchange\" Type=\"System.Boolean\">true</Property>\r\n");

        this.output.append("         </Properties>\r\n");
        this.output.append("        </LobSystemInstance>\r\n");
        this.output.append("      </LobSystemInstances>\r\n");
        
        // Entities
        this.output.append("      <Entities>\r\n");
        // Entity name and display name are both the escaped title, namespaced under the
        // application name.
        this.output.append("        <Entity Name=\"" + entityTitle + "\" DefaultDisplayName=\"" + entityTitle + "\" Namespace=\"" + entityApplicationName + " OData Schema\" Version=\"1.0.0.0\" EstimatedInstanceCount=\"2000\">\r\n");
        this.output.append("          <Properties>\r\n");
        this.output.append("            <Property Name=\"ExcludeFromOfflineClientForList\" Type=\"System.String\">false</Property>\r\n");
        this.output.append("          </Properties>\r\n");
        this.output.append("          <AccessControlList>\r\n");
        this.output.append("            <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
        this.output.append("              <Right BdcRight=\"Edit\" />\r\n");
        this.output.append("              <Right BdcRight=\"Execute\" />\r\n");
        this.output.append("              <Right BdcRight=\"SelectableInClients\" />\r\n");
        this.output.append("              <Right BdcRight=\"SetPermissions\" />\r\n");
        this.output.append("            </AccessControlEntry>\r\n");
        this.output.append("          </AccessControlList>\r\n");
        
		int i = 0;
		
		// The writers must run in this order. writeCreateMethod writes Identifiers and opens
		// Methods, and writeDeleteMethod closes Methods, Entity, Entities, LobSystem, LobSystems
		// and Model, so any reordering leaves the XML mis-nested. Any ApiException they throw, or
		// one thrown by sendResponse, goes to writeError.
		try
		{
			// Get the key columns on the table
			for (; i < this.table.attributes.size(); i++)
			{
				ColumnDefinition col = (ColumnDefinition)this.table.attributes.elementAt(i);
				if (col.key)
				{
					this.keyColumns.put(col.name, col);
				}
			}
			
			// Create
			this.writeCreateMethod();
			
			// Read Specific
			this.writeReadSpecificMethod();

			// Read All
			this.writeReadAllMethod();

			// Update
			this.writeUpdateMethod();
			
			// Delete
			this.writeDeleteMethod();
	
			// Sent only after writeDeleteMethod has closed the Model element.
			this.sendResponse(ctx);
		}
		catch (ApiException ex)
		{
			this.writeError(ctx, ex);
		}
	}
	
	private String extractSegmentAfterAt(ServicePath svcPath)
	{
		// Assumes the full path begins with the base path, and takes the rest as the route.
		String routePath = svcPath.getPath().substring(svcPath.getBasePath().length());

		// A route of length 0 or 1, such as "/", cannot hold an @ segment.
		if (routePath.length() > 1)
		{
			for (String segment : routePath.split("/"))
			{
				// A bare @ segment is skipped, so the search moves on to later segments.
				if (segment.startsWith("@") && segment.length() > 1)
				{
					return segment.substring(1);
				}
			}
		}
		return null;
	}
	
	/**
	 * This escapes the five predefined XML entities so values can go into both attributes and
	 * element text, for example "a<b" becomes "a&lt;b". Null is returned as null.
	 */
	private static String xmlEscape(String value)
	{
		if (value == null) return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Splits the value on commas and takes each entry as name:value, splitting at the last colon.
	 * For example, AuthMode:Mode1 stores authmode -> Mode1, and a:b:c stores a:b -> c. Entries
	 * without a colon, or with an empty name or value, are skipped, and a later duplicate name
	 * overwrites an earlier one.
	 */
	private void parseSettings(String settings)
	{
		String[] entries = StringUtils.split(settings, true, ",");
		for (int i = 0;i < entries.length; i++)
		{
			int pos = entries[i].lastIndexOf(":");
			if (pos < 0)
				continue;
			String name = entries[i].substring(0, pos);
			String val = entries[i].substring(pos + 1);
			
			if (!StringUtils.isNullOrEmpty(name) && !StringUtils.isNullOrEmpty(val))
				this.settings.put(name.toLowerCase(), val);
		}
	}
	
	private void writeReadAllMethod() throws ApiException
	{
		String collectionName = this.tableName + "s";
		String LimitParamName = "Limit" + collectionName;
		String url = this.tableName + "?$top=@Limit" + collectionName;
		
		// Default row limit written as the DefaultValue of the limit parameter, unless odata:limit
		// is non-empty.
		String limit = "500";
		
		String ComparisonColumn = "comparisoncolumn";
		String ComparisonOperation = "comparisonoperation";
		String ComparisonValue = "comparisonvalue";
		
		String comparisonOper = "";
		String comparisonCol = "";
		String comparisonVal = "";
		
		boolean useComparison = false;
		
		if (!StringUtils.isNullOrEmpty(this.params.getAttribute("odata:limit")))
		{
			limit = xmlEscape(this.params.getAttribute("odata:limit"));
		}
		
		// The comparison value is used only as the default of the @Comparison parameter, and only
		// when a comparison column is also set.
		if (this.settings.containsKey(ComparisonValue))
		{
			comparisonVal = xmlEscape(this.settings.get(ComparisonValue));
		}
		
		if (this.settings.containsKey(ComparisonColumn))
		{
			// Throws before anything of this method is appended, but after Create and ReadSpecific
			// were written; generateSchema's catch passes it to writeError, which drops that
			// partial output.
			if (!this.settings.containsKey(ComparisonOperation))
			{
				throw new ApiException("GetSharePointSchema", "ComparisonOperation is required.");
			}
			comparisonOper = this.settings.get(ComparisonOperation);
			comparisonCol = xmlEscape(this.settings.get(ComparisonColumn));
			// The ampersand is already written as &amp; because url goes into element text at the
			// next Properties step without passing through xmlEscape.
			url += "&amp;$filter=@Comparison";
			useComparison = true;
		}
		
		this.output.append("            <Method Name=\"ReadAll").append(this.tableName).append("\" DefaultDisplayName=\"Read All ").append(this.tableName).append("\" IsStatic=\"false\">\r\n");
		this.output.append("              <Properties>\r\n");
		this.output.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/").append(url).append("</Property>\r\n");
		this.output.append("              </Properties>\r\n");
		this.output.append("              <AccessControlList>\r\n");
		this.output.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
		this.output.append("                  <Right BdcRight=\"Edit\" />\r\n");
		this.output.append("                  <Right BdcRight=\"Execute\" />\r\n");
		this.output.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
		this.output.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
		this.output.append("                </AccessControlEntry>\r\n");
		this.output.append("              </AccessControlList>\r\n");
		this.output.append("              <FilterDescriptors>\r\n");
		this.output.append("                <FilterDescriptor Name=\"LimitFilter\" DefaultDisplayName=\"LimitFilter\" Type=\"Limit\"/>\r\n");
		
		// The Comparator property is fixed to Equals; the chosen operator only changes the
		// ODataFilterUrl written further down.
		if (useComparison)
		{
			this.output.append("                <FilterDescriptor Name=\"ComparisonFilter\" DefaultDisplayName=\"ComparisonFilter\" Type=\"Comparison\" FilterField=\"" + comparisonCol + "\">\r\n");
			this.output.append("                  <Properties>\r\n");
			this.output.append("                    <Property Name=\"Comparator\" Type=\"System.String\">Equals</Property>\r\n");
			this.output.append("                  </Properties>\r\n");
			this.output.append("                </FilterDescriptor>\r\n");
		}
		
		this.output.append("              </FilterDescriptors>\r\n");
		this.output.append("              <Parameters>\r\n");
		this.output.append("                <Parameter Name=\"@" + LimitParamName + "\" Direction=\"In\">\r\n");
		this.output.append("                  <TypeDescriptor Name=\"" + LimitParamName + "\" DefaultDisplayName=\""+ LimitParamName + "\" TypeName=\"System.Int32\" AssociatedFilter=\"LimitFilter\">\r\n");
		this.output.append("                    <Properties>\r\n");
		this.output.append("                      <Property Name=\"LogicalOperatorWithPrevious\" Type=\"System.String\">None</Property>\r\n");
		this.output.append("                      <Property Name=\"Order\" Type=\"System.String\">0</Property>\r\n");
		this.output.append("                    </Properties>\r\n");
		this.output.append("                    <DefaultValues>\r\n");
		this.output.append("                      <DefaultValue MethodInstanceName=\"ReadAll" + this.tableName + "\" Type=\"System.Int32\">" + limit + "</DefaultValue>\r\n");
		this.output.append("                    </DefaultValues>\r\n");
		this.output.append("                  </TypeDescriptor>\r\n");
		this.output.append("                </Parameter>\r\n");
		
		if (useComparison)
		{
			this.output.append("                <Parameter Name=\"@Comparison\" Direction=\"In\">\r\n");
			this.output.append("                  <TypeDescriptor Name=\"Comparison\" DefaultDisplayName=\"Comparison\" TypeName=\"System.String\" AssociatedFilter=\"ComparisonFilter\">\r\n");
		    this.output.append("                    <Properties>\r\n");
		    // Maps the operator setting to its OData form by exact string match: = to eq, != to
		    // ne, > to gt, >= to ge, < to lt, and <= to le. Any other text, including spaces
		    // around a symbol, falls back to eq. The operator itself is never written out.
		    if (comparisonOper.equals("="))
		    {
		    	this.output.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + comparisonCol + " eq '@Comparison'</Property>\r\n");
		    }
		    else if (comparisonOper.equals("!="))
		    {
		    	this.output.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + comparisonCol + " ne '@Comparison'</Property>\r\n");
		    }
		    else if (comparisonOper.equals(">"))
		    {
		    	this.output.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + comparisonCol + " gt '@Comparison'</Property>\r\n");
		    }
		    else if (comparisonOper.equals(">="))
		    {
		    	this.output.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + comparisonCol + " ge '@Comparison'</Property>\r\n");
		    }
		    else if (comparisonOper.equals("<"))
		    {
		    	this.output.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + comparisonCol + " lt '@Comparison'</Property>\r\n");
		    }
		    else if (comparisonOper.equals("<="))
		    {
		    	this.output.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + comparisonCol + " le '@Comparison'</Property>\r\n");
		    }
		    else
		    {
		    	this.output.append("                      <Property Name=\"ODataFilterUrl\" Type=\"System.String\">" + comparisonCol + " eq '@Comparison'</Property>\r\n");
		    }
		    // This filter is combined with the limit filter using And. Both filters carry Order 0.
		    this.output.append("                      <Property Name=\"LogicalOperatorWithPrevious\" Type=\"System.String\">And</Property>\r\n");
		    this.output.append("                      <Property Name=\"Order\" Type=\"System.String\">0</Property>\r\n");
		    this.output.append("                    </Properties>\r\n");
		    this.output.append("                    <DefaultValues>\r\n");
		    this.output.append("                      <DefaultValue MethodInstanceName=\"ReadAll" + this.tableName + "\" Type=\"System.String\">" + comparisonVal + "</DefaultValue>\r\n");
		    this.output.append("                    </DefaultValues>\r\n");
		    this.output.append("                  </TypeDescriptor>\r\n");
		    this.output.append("                </Parameter>\r\n");
		}
		
	    // The return value is a collection typed as an enumerator of DynamicType entries, each
	    // described by all columns.
	    this.output.append("                <Parameter Name=\"@" + collectionName + "\" Direction=\"Return\">\r\n");
	    this.output.append("                  <TypeDescriptor Name=\"" + collectionName + "\" DefaultDisplayName=\"" + collectionName + "\" TypeName=\"Microsoft.BusinessData.Runtime.IDynamicTypeEnumerator\"  IsCollection=\"true\">\r\n");
	    this.output.append("                    <TypeDescriptors>\r\n");
	    this.output.append("                      <TypeDescriptor Name=\"" + this.tableName + "\" DefaultDisplayName=\"" + this.tableName + "\" TypeName=\"Microsoft.BusinessData.Runtime.DynamicType\">\r\n");
	    this.output.append("                        <TypeDescriptors>\r\n");
	    
	    this.writeTypeDescriptors();
	    
	    this.output.append("                        </TypeDescriptors>\r\n");
	    this.output.append("                      </TypeDescriptor>\r\n");
	    this.output.append("                    </TypeDescriptors>\r\n");
	    this.output.append("                  </TypeDescriptor>\r\n");
	    this.output.append("                </Parameter>\r\n");
	    this.output.append("              </Parameters>\r\n");
	    this.output.append("              <MethodInstances>\r\n");
	    // ReturnTypeDescriptorPath must match the collection TypeDescriptor name written above,
	    // and ReturnParameterName must match its parameter name.
	    this.output.append("                <MethodInstance Name=\"ReadAll" + this.tableName + "\" Type=\"Finder\" Default=\"true\" ReturnParameterName=\"@" + collectionName + "\" ReturnTypeDescriptorPath=\"" + collectionName + "\">\r\n");
	    this.output.append("                  <AccessControlList>\r\n");
	    this.output.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
	    this.output.append("                      <Right BdcRight=\"Edit\" />\r\n");
	    this.output.append("                      <Right BdcRight=\"Execute\" />\r\n");
	    this.output.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
	    this.output.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
	    this.output.append("                    </AccessControlEntry>\r\n");
	    this.output.append("                  </AccessControlList>\r\n");
	    this.output.append("                </MethodInstance>\r\n");
	    this.output.append("              </MethodInstances>\r\n");
		this.output.append("            </Method>\r\n");
	}
	
	// Write the Delete Method
	private void writeDeleteMethod() throws ApiException
	{
		this.output.append("            <Method Name=\"Delete").append(this.tableName).append("\" DefaultDisplayName=\"Delete ").append(this.tableName).append("\" IsStatic=\"false\">\r\n");
		this.output.append("              <Properties>\r\n");

        // Builds the key predicate by quoting each key value whatever its type. For keys Id and
        // Region this gives Id='@Id', Region='@Region'. With no key columns the URL ends in () and
        // no key parameters follow.
        String cols = "";
		Enumeration keys = this.keyColumns.keys();

		while (keys.hasMoreElements())
		{
		    String col = (String)keys.nextElement();

		    if (cols.length() > 0) cols += ", ";
		    cols += col + "='@" + col + "'";
		}

		this.output.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/").append(this.tableName).append("(" + cols + ")</Property>\r\n");
	    this.output.append("              </Properties>\r\n");
	    this.output.append("              <AccessControlList>\r\n");
	    this.output.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
	    this.output.append("                  <Right BdcRight=\"Edit\" />\r\n");
	    this.output.append("                  <Right BdcRight=\"Execute\" />\r\n");
	    this.output.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
	    this.output.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
	    this.output.append("                </AccessControlEntry>\r\n");
	    this.output.append("              </AccessControlList>\r\n");
	    this.output.append("              <Parameters>\r\n");
	    
		Enumeration keysDelete = this.keyColumns.keys();
	    while (keysDelete.hasMoreElements())
	    {
	        String col = (String)keysDelete.nextElement();

	        this.output.append("                <Parameter Name=\"@" + col + "\" Direction=\"In\">\r\n");
	        this.output.append("                  <TypeDescriptor Name=\"" + col + "\" DefaultDisplayName=\"" + col + "\" TypeName=\"" + this.toDotNetType((ColumnDefinition)this.keyColumns.get(col)) + "\" IdentifierName=\"" + col + "\" />\r\n");
	        this.output.append("                </Parameter>\r\n");
	    }
	    
	    this.output.append("              </Parameters>\r\n");
	    this.output.append("              <MethodInstances>\r\n");
	    this.output.append("                <MethodInstance Name=\"Delete" + this.tableName + "\" Type=\"Deleter\">\r\n");
	    this.output.append("                  <AccessControlList>\r\n");
	    this.output.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
	    this.output.append("                      <Right BdcRight=\"Edit\" />\r\n");
	    this.output.append("                      <Right BdcRight=\"Execute\" />\r\n");
	    this.output.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
	    this.output.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
	    this.output.append("                    </AccessControlEntry>\r\n");
	    this.output.append("                  </AccessControlList>\r\n");
	    this.output.append("                </MethodInstance>\r\n");
	    this.output.append("              </MethodInstances>\r\n");
		this.output.append("            </Method>\r\n");
		
		// Closes every element still open from generateSchema and writeCreateMethod, so this
		// method must be the last writer called before sending.
		this.output.append("          </Methods>\r\n");
		this.output.append("        </Entity>\r\n");
		this.output.append("      </Entities>\r\n");
		this.output.append("    </LobSystem>\r\n");
		this.output.append("  </LobSystems>\r\n");
		this.output.append("</Model>\r\n");
	}
	
	// Write the Update Method
	private void writeUpdateMethod() throws ApiException
	{
		// Attribute name written as ="true" on every parameter by writeParameters.
		String UpdaterField = "UpdaterField";
	    
		this.output.append("            <Method Name=\"Update").append(this.tableName).append("\" DefaultDisplayName=\"Update ").append(this.tableName).append("\" IsStatic=\"false\">\r\n");
	    this.output.append("              <Properties>\r\n");
	    
	    String cols = "";
		Enumeration keys = this.keyColumns.keys();

		while (keys.hasMoreElements())
		{
		    String col = (String)keys.nextElement();

		    if (cols.length() > 0) cols += ", ";
		    cols += col + "='@" + col + "'";
		}

		// Uses the same key predicate as read-specific and delete, for example /Order(Id='@Id').
		this.output.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/").append(this.tableName).append("(" + cols + ")</Property>\r\n");
	    this.output.append("              </Properties>\r\n");
	    this.output.append("              <AccessControlList>\r\n");
	    this.output.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
	    this.output.append("                  <Right BdcRight=\"Edit\" />\r\n");
	    this.output.append("                  <Right BdcRight=\"Execute\" />\r\n");
	    this.output.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
	    this.output.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
	    this.output.append("                </AccessControlEntry>\r\n");
	    this.output.append("              </AccessControlList>\r\n");
	    this.output.append("              <Parameters>\r\n");
	    
	    // Every column, keys included, becomes an In parameter; there is no return parameter for
	    // the updater.
	    this.writeParameters(UpdaterField);
	    
	    this.output.append("              </Parameters>\r\n");
	    this.output.append("              <MethodInstances>\r\n");
	    this.output.append("                <MethodInstance Name=\"Update" + this.tableName + "\" Type=\"Updater\">\r\n");
	    this.output.append("                  <AccessControlList>\r\n");
	    this.output.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
	    this.output.append("                      <Right BdcRight=\"Edit\" />\r\n");
	    this.output.append("                      <Right BdcRight=\"Execute\" />\r\n");
	    this.output.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
	    this.output.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
	    this.output.append("                    </AccessControlEntry>\r\n");
	    this.output.append("                  </AccessControlList>\r\n");
	    this.output.append("                </MethodInstance>\r\n");
	    this.output.append("              </MethodInstances>\r\n");
		this.output.append("            </Method>\r\n");
	}
	
	// Write the "Read Specific" Method
	private void writeReadSpecificMethod() throws ApiException
	{
		// Writes the SpecificFinder. The key columns are its In parameters and its URL predicate,
		// and it returns one DynamicType described by all columns.
		this.output.append("            <Method Name=\"ReadSpecific").append(this.tableName).append("\" DefaultDisplayName=\"Read Specific ").append(this.tableName).append("\" IsStatic=\"false\">\r\n");
		
		String cols = "";
		Enumeration keys = this.keyColumns.keys();

		while (keys.hasMoreElements())
		{
		    String col = (String)keys.nextElement();

		    if (cols.length() > 0) cols += ", ";
		    cols += col + "='@" + col + "'";
		}

		this.output.append("              <Properties>\r\n");
		this.output.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/").append(this.tableName).append("(" + cols + ")</Property>\r\n");
	    this.output.append("              </Properties>\r\n");
	    this.output.append("              <AccessControlList>\r\n");
	    this.output.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
	    this.output.append("                  <Right BdcRight=\"Edit\" />\r\n");
	    this.output.append("                  <Right BdcRight=\"Execute\" />\r\n");
	    this.output.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
	    this.output.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
	    this.output.append("                </AccessControlEntry>\r\n");
	    this.output.append("              </AccessControlList>\r\n");
	    this.output.append("              <Parameters>\r\n");
		
	    Enumeration keysReadSpecific = this.keyColumns.keys();
	    while (keysReadSpecific.hasMoreElements())
	    {
	        String col = (String)keysReadSpecific.nextElement();

	        this.output.append("                <Parameter Name=\"@" + col + "\" Direction=\"In\">\r\n");
	        // IdentifierName ties each parameter to the matching Identifier written in
	        // writeCreateMethod.
	        this.output.append("                  <TypeDescriptor Name=\"" + col + "\" DefaultDisplayName=\"" + col + "\" TypeName=\"" + this.toDotNetType((ColumnDefinition)this.keyColumns.get(col)) + "\" IdentifierName=\"" + col + "\"/>\r\n");
	        this.output.append("                </Parameter>\r\n");
	    }
	    
	    this.output.append("                <Parameter Name=\"@" + this.tableName + "\" Direction=\"Return\">\r\n");
	    this.output.append("                  <TypeDescriptor Name=\"" + this.tableName + "\" DefaultDisplayName=\"" + this.tableName + "\" TypeName=\"Microsoft.BusinessData.Runtime.DynamicType\">\r\n");
	    this.output.append("                    <TypeDescriptors>\r\n");
	    
	    this.writeTypeDescriptors();
	    
	    this.output.append("                    </TypeDescriptors>\r\n");
	    this.output.append("                  </TypeDescriptor>\r\n");
	    this.output.append("                </Parameter>\r\n");
	    this.output.append("              </Parameters>\r\n");
	    this.output.append("              <MethodInstances>\r\n");
	    // Default="true" makes this the default specific finder; the return names match the
	    // @tableName parameter written above.
	    this.output.append("                <MethodInstance Name=\"ReadSpecific").append(this.tableName).append("\" Type=\"SpecificFinder\" Default=\"true\" ReturnParameterName=\"@").append(this.tableName).append("\" ReturnTypeDescriptorPath=\"").append(this.tableName).append("\">\r\n");
	    this.output.append("                  <AccessControlList>\r\n");
	    this.output.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
	    this.output.append("                      <Right BdcRight=\"Edit\" />\r\n");
	    this.output.append("                      <Right BdcRight=\"Execute\" />\r\n");
	    this.output.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
	    this.output.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
	    this.output.append("                    </AccessControlEntry>\r\n");
	    this.output.append("                  </AccessControlList>\r\n");
	    this.output.append("                </MethodInstance>\r\n");
	    this.output.append("              </MethodInstances>\r\n");
		this.output.append("            </Method>\r\n");
	}
	
	// Write the "Create" Method
	private void writeCreateMethod() throws ApiException
	{
		// Used for both the return parameter and the method instance, for example CreateOrder, so
		// the ReturnParameterName and ReturnTypeDescriptorPath references line up.
		String Create_Name = "Create" + this.tableName;
		String CreatorField = "CreatorField";
	    
	    // Identifiers are written here, before Methods, because this is the first writer called;
	    // one Identifier is written per key column.
	    this.output.append("          <Identifiers>\r\n");
	    
	    Enumeration ids = this.keyColumns.keys();
	    while (ids.hasMoreElements())
	    {
	        String col = (String)ids.nextElement();
	        this.output.append("            <Identifier Name=\"" + col + "\" TypeName=\"" + this.toDotNetType((ColumnDefinition)this.keyColumns.get(col)) + "\" />\r\n");
	    }
	    
	    this.output.append("          </Identifiers>\r\n");
	    // Opened here and closed only in writeDeleteMethod; the other writers append Method
	    // elements inside it.
	    this.output.append("          <Methods>\r\n");
		
	    this.output.append("            <Method Name=\"Create").append(this.tableName).append("\" DefaultDisplayName=\"Create ").append(this.tableName).append("\" IsStatic=\"false\">\r\n");
	    this.output.append("              <Properties>\r\n");
	    // Creation posts to the bare entity set URL, with no key predicate.
	    this.output.append("                <Property Name=\"ODataEntityUrl\" Type=\"System.String\">/").append(this.tableName).append("</Property>\r\n");
	    this.output.append("              </Properties>\r\n");
	    this.output.append("              <AccessControlList>\r\n");
	    this.output.append("                <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
	    this.output.append("                  <Right BdcRight=\"Edit\" />\r\n");
	    this.output.append("                  <Right BdcRight=\"Execute\" />\r\n");
	    this.output.append("                  <Right BdcRight=\"SelectableInClients\" />\r\n");
	    this.output.append("                  <Right BdcRight=\"SetPermissions\" />\r\n");
	    this.output.append("                </AccessControlEntry>\r\n");
	    this.output.append("              </AccessControlList>\r\n");
	    this.output.append("              <Parameters>\r\n");
	    
	    // All columns become In parameters marked CreatorField="true"; the created row is returned
	    // as a DynamicType with all columns.
	    this.writeParameters(CreatorField);
	    
	    this.output.append("                <Parameter Name=\"@").append(Create_Name).append("\" Direction=\"Return\">\r\n");
	    this.output.append("                  <TypeDescriptor Name=\"").append(Create_Name).append("\" DefaultDisplayName=\"").append(Create_Name).append("\" TypeName=\"Microsoft.BusinessData.Runtime.DynamicType\">\r\n");
	    this.output.append("                    <TypeDescriptors>\r\n");
	    
	    this.writeTypeDescriptors();
	    
	    this.output.append("                    </TypeDescriptors>\r\n");
	    this.output.append("                  </TypeDescriptor>\r\n");
	    this.output.append("                </Parameter>\r\n");
	    this.output.append("              </Parameters>\r\n");
	    this.output.append("              <MethodInstances>\r\n");
	    this.output.append("                <MethodInstance Name=\"").append(Create_Name).append("\" Type=\"Creator\" ReturnParameterName=\"@").append(Create_Name).append("\" ReturnTypeDescriptorPath=\"").append(Create_Name).append("\">\r\n");
	    this.output.append("                  <AccessControlList>\r\n");
	    this.output.append("                    <AccessControlEntry Principal=\"STS|SecurityTokenService|http://sharepoint.microsoft.com/claims/2009/08/isauthenticated|true|http://www.w3.org/2001/XMLSchema#string\">\r\n");
	    this.output.append("                      <Right BdcRight=\"Edit\" />\r\n");
	    this.output.append("                      <Right BdcRight=\"Execute\" />\r\n");
	    this.output.append("                      <Right BdcRight=\"SelectableInClients\" />\r\n");
	    this.output.append("                      <Right BdcRight=\"SetPermissions\" />\r\n");
	    this.output.append("                    </AccessControlEntry>\r\n");
	    this.output.append("                  </AccessControlList>\r\n");
	    this.output.append("                </MethodInstance>\r\n");
	    this.output.append("              </MethodInstances>\r\n");
		this.output.append("            </Method>\r\n");
	}
	
	// Write parameters
	private void writeParameters(String xField)
	{
		for (int i = 0; i < this.table.attributes.size(); i++)
		{
			ColumnDefinition col = (ColumnDefinition) this.table.attributes.get(i);
			String type = this.toDotNetType(col);
			
			this.output.append("                <Parameter Name=\"@").append(col.name).append("\" Direction=\"In\">\r\n");
			this.output.append("                  <TypeDescriptor Name=\"").append(col.name).append("\" DefaultDisplayName=\"").append(col.name).append("\" TypeName=\"").append(type).append("\" ").append(col.key ? "IdentifierName=\"" + col.name + "\" " : "").append(xField).append("=\"true\">\r\n");
			if (col.dataType.equals("datetime") || col.dataType.equals("date"))
			{
				this.output.append("                    <Interpretation>\r\n");
				this.output.append("                      <NormalizeDateTime LobDateTimeMode=\"UTC\"/>\r\n");
				this.output.append("                    </Interpretation>\r\n");
			}
			this.output.append("                  </TypeDescriptor>\r\n");
	        this.output.append("                </Parameter>\r\n");
		}
	}
	
	// Write type descriptors
	private void writeTypeDescriptors()
	{
		// Writes one TypeDescriptor per column, in attribute order, for the read and create return
		// types.
		for (int i = 0; i < this.table.attributes.size(); i++)
		{
			ColumnDefinition col = (ColumnDefinition)this.table.attributes.get(i);
			String type = this.toDotNetType(col);
			
			// Date and datetime columns get only the UTC interpretation, without IdentifierName or
			// ReadOnly, even when they are keys.
			if (col.dataType.equals("datetime") || col.dataType.equals("date"))
			{
				this.output.append("                      <TypeDescriptor Name=\"").append(col.name).append("\"").append(" DefaultDisplayName=\"").append(col.name).append("\" TypeName=\"").append(type).append("\">\r\n");
				this.output.append("                        <Interpretation>\r\n");
				this.output.append("                          <NormalizeDateTime LobDateTimeMode=\"UTC\"/>\r\n");
				this.output.append("                        </Interpretation>\r\n");
				this.output.append("                      </TypeDescriptor>\r\n");
			}
			else
			{
				// Non-date key columns are marked as identifiers and as read-only.
				if (col.key)
				{
					this.output.append("                      <TypeDescriptor Name=\"").append(col.name).append("\" DefaultDisplayName=\"").append(col.name).append("\" TypeName=\"").append(type).append("\" IdentifierName=\"").append(col.name).append("\" ReadOnly=\"true\"").append(" ></TypeDescriptor>\r\n");
				}
				else
				{
					this.output.append("                      <TypeDescriptor Name=\"").append(col.name).append("\" DefaultDisplayName=\"").append(col.name).append("\" TypeName=\"").append(type).append("\"></TypeDescriptor>\r\n");
				}
			}
		}
	}
	
	// Send the response
	private void sendResponse(RequestContext ctx) throws ApiException
	{
		// Writes the whole buffer in one piece; nothing is written when responseStream is null,
		// yet the buffer is still reset afterwards.
		try
		{
			byte[] data = ResponseFactory.toBytes(this.output.toString());

			if (ctx.responseStream != null)
			{
				ctx.responseStream.write(data);
				ctx.responseStream.flush();
			}

			// Reset only after a successful write; after a failure the buffer keeps its content.
			this.output = new StringBuffer();
		}
		catch (Exception ex)
		{
			// Any failure, including one from ResponseFactory.toBytes, is wrapped in an
			// ApiException with ErrorFormatter's description appended.
			throw new ApiException("rsb:console_repsonse", "Unable to write ect to the response.The write failed because of the following error." + ErrorFormatter.describe(ex));
		}
	}
	
	// Convert the column type to a .NET type
	private String toDotNetType(ColumnDefinition col)
	{
		// Maps the column type case-insensitively: int or integer to Int32, long to Int64,
		// decimal, boolean or bool, double, datetime or date, and anything else to String. A null
		// or empty dataType skips the mapping and is kept as it is.
		String dotNetType = col.dataType;

		if (!StringUtils.isNullOrEmpty(dotNetType))
		{
			String typ = dotNetType.toLowerCase();

			if (typ.equals("int") || typ.equals("integer"))
			{
				dotNetType = "System.Int32";
			}
			else if (typ.equals("long"))
			{
				dotNetType = "System.Int64";
			}
			else if (typ.equals("decimal"))
			{
				dotNetType = "System.Decimal";
			}
			else if (typ.equals("boolean") || typ.equals("bool"))
			{
				dotNetType = "System.Boolean";
			}
			else if (typ.equals("double"))
			{
				dotNetType = "System.Double";
			}
			else if (typ.equals("datetime") || typ.equals("date"))
			{
				dotNetType = "System.DateTime";
			}
			else
			{
				dotNetType = "System.String";
			}
		}

		// Only nullable non-key columns of non-string type are wrapped. For example, a nullable
		// long column becomes System.Nullable`1[System.Int64], while the same column as a key
		// stays System.Int64.
		if (!col.key)
		{
			if (col.nullable)
			{
				if (!dotNetType.equals("System.String"))
				{
					dotNetType = "System.Nullable`1[" + dotNetType + "]";
				}
			}
		}

		return dotNetType;
	}
}
