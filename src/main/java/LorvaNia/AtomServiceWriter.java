/*
 * Builds an AtomPub service document as XML text in the inherited output buffer. The first
 * writeDocument call runs initialize, which sets baseUrl from the request item and writes the XML
 * declaration, the service element and the opening workspace. Each writeDocument call that has
 * metadata adds one collection or singleton entry, and the overload without metadata appends the
 * closing workspace and service tags. The inherited initialized flag is set at the start of
 * initialize, and both overloads call it only while the flag is false, so the header is written
 * once per instance.
 */
package LorvaNia;

/**
 * Writer for the ATOM Service Document
 */
public class AtomServiceWriter extends AtomDocumentWriter {

    /**
     * Used as the xml:base attribute; initialize fills it in just before it calls writeHeader.
     */
    protected String baseUrl = "";

    @Override
    public void writeDocument(RequestContext requestContext) throws ApiException {
        if(!initialized){
            initialize(requestContext);
        }      
        // The closing workspace and service tags go after any entries that earlier writeDocument
        // calls with metadata have added.
        writeFooter();
        writeContent(requestContext);
    }

    @Override
    public void writeDocument(RequestContext requestContext, DataItem metadata) throws ApiException {
        if(!initialized){
            initialize(requestContext);
        } 
        
        // An entry is written only when both odata:kind and odata:name are non-empty. The kind is
        // lowered before comparison, so "EntitySet" gives a collection. "Singleton" gives an entry
        // only from version 4.0, the same check that decides whether writeHeader declares the
        // metadata prefix. Any other kind writes nothing.
        if (metadata != null && !StringUtils.isEmpty(metadata.get("odata:kind")) && !StringUtils.isEmpty(metadata.get("odata:name"))){
           if (metadata.get("odata:kind").toLowerCase().equals("entityset")){           
                writeCollection(metadata.get("odata:name"));
           }
           else if (metadata.get("odata:kind").toLowerCase().equals("singleton") && version >= 4.0){
                writeEntry("metadata:singleton", metadata.get("odata:name"));
           } 
        }
        writeContent(requestContext);
    }

    protected void writeHeader(String title) {
        output.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");
        output.append("<service xml:base=\"");
        // A null title becomes "Default". It is written later, inside the workspace's atom:title
        // element.
        if (title == null) {
            title = "Default";
        }
        output.append(baseUrl);
        output.append("\" ");
        output.append("xmlns:atom=\"http://www.w3.org/2005/Atom\" ");
        output.append("xmlns:app=\"http://www.w3.org/2007/app\" ");

        // Before version 4.0 the metadata prefix is not declared, which is why singleton entries
        // are limited to the same versions.
        if (version >= 4.0) {
            output.append("xmlns:metadata=\"").append("http://docs.oasis-open.org/odata/ns/metadata").append("\" ");
            output.append("metadata:context=\"$metadata\" ");
        }

        output.append("xmlns=\"http://www.w3.org/2007/app\">\r\n");
        output.append(indent1 + "<workspace>\r\n");
        output.append(indent2 + "<atom:title>" + title + "</atom:title>\r\n");
    }

    protected void writeCollection(String href) {
        writeEntry("collection", href);
    }

    /**
     * type is the element name; href is used both as the href attribute and as the title text, and
     * is XML-escaped in both places. For example ("collection", "Orders") writes a collection
     * element with href "Orders" and the atom:title "Orders".
     */
    protected void writeEntry(String type, String href) {
        output.append(indent2 + "<" + type + " href=\"");
        output.append(OptionUtils.escapeXml(href));
        output.append("\">\r\n");
        output.append(indent3 + "<atom:title>");
        output.append(OptionUtils.escapeXml(href));
        output.append("</atom:title>\r\n");
        output.append(indent2 + "</" + type + ">\r\n");
    }

    protected void writeFooter() {
        output.append(indent1 + "</workspace>\r\n" + "</service>\r\n");
    }

    protected void initialize(RequestContext requestContext) throws ApiException {
        initialized = true;
        DataItem item = requestContext.getItem();
        // rss:link is the default base, and a non-null odata:link replaces it below.
        baseUrl = StringUtils.valueOrDefault(item.get("rss:link"), "");
        if (item != null && item.get("odata:link") != null) {
            baseUrl = item.get("odata:link");
            if (baseUrl == null) {
                baseUrl = "";
            }

            // if the odata:link is actually a url to the resource, strip off the 
            //  following resource bits
            int pos = baseUrl.indexOf(".rsc");
            // The base is cut just after ".rsc" and ends with a slash. For example
            // "svc/api.rsc/Orders(1)" becomes "svc/api.rsc/".
            if (pos > -1) {   
                baseUrl = baseUrl.substring(0, pos + 4) + "/";
            }
            
            // A non-empty token from the current context is added as an extra "@token/" segment
            // after the base.
            String token = TokenUtils.getToken(ContextProvider.getCurrent());
            if (!StringUtils.isEmpty(token)){
                baseUrl += "@" + token + "/";
            }
        }

        writeHeader(title);
        writeContent(requestContext);
    }

    @Override
    protected String getContentType(RequestContext request) throws ApiException {
        // An explicit odata:format takes precedence over the Accept header. The values "xml" or
        // "application/atom+xml", in any case, give application/xml, and any other value gives the
        // atomsvc type.
        String format = request.getItem().get("odata:format");
        if (OptionUtils.isNullOrEmpty(format)) {
            DataItem sysItem = request.getItem("_httpheaders");
            String accept = sysItem.get("Accept");
            if (!OptionUtils.isNullOrEmpty(accept)) {
                // Accept is matched by substring, so "text/html, application/xml;q=0.9" still
                // selects application/xml.
                if (accept.indexOf("application/xml") > -1 || accept.indexOf("application/atom+xml") > -1) {
                    return "application/xml;charset=utf-8";
                }
            }
            return "application/atomsvc+xml;charset=utf-8";
        }
        if (format.equalsIgnoreCase("xml") || format.equalsIgnoreCase("application/atom+xml")) {
            return "application/xml;charset=utf-8";
        }
        return "application/atomsvc+xml;charset=utf-8";
    }
}
