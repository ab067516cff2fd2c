/*
 * Connects a request context to an HTTP JSON API with bearer-token authorization. handleRequest
 * reads the url, request type, token and paging parameters, sends the request and passes the JSON
 * text to a BoxPager that has this object as its handler. handleResponse processes each body the
 * pager hands back. It turns error bodies into ApiExceptions and, on the last item of a page,
 * builds the next-page URL and stores it under rows@next. It also skips items whose type differs
 * from the table's alias, and completes the others while the limit allows. The fields limit,
 * offset, rowCount, url and tableName carry state from handleRequest into handleResponse.
 */
package LorvaNia;

import java.util.ArrayList;
import java.util.Hashtable;

public class BoxRequestHandler implements RequestHandler, RequestListener, ResultListener {

    /**
     * -1 means no limit. It is set from the limit parameter on GET only.
     */
    private int limit = -1;
    private int rowCount = 0; //count the number of rows returned 
    /**
     * Rows returned by earlier requests, taken from resultsSoFar. Every limit and marker check
     * adds it to rowCount.
     */
    private int offset = 0;
    private HttpRequest request;
    private BoxPager paginator;
    private String tableName = "";
    private String requestType = "";
    private String url = "";
    private final int pageSize = 200; //records per page    

    /**
     * The stored value has the form "<next url>|<rows so far>".
     */
    private static String NEXT_MARKER_KEY = "rows@next";
    /**
     * Set when a failed send's body is given to the pager instead of throwing, so handleResponse
     * throws on the first item that is not an error.
     */
    private boolean useErrorFallback = false;

    // this instance of RequestHandler is coded to specifically deal with JSON data
    public static final String JSON_TYPE = "application/json";

    //for PATCH requests
    public static final String JSON_PATCH_TYPE = "application/json-patch+json";

    /**
     * Returned when the table has no alias. It switches off the type filter in handleResponse.
     */
    private final String MISSING_ALIAS = "%TABLE_ALIAS_NOT_FOUND%";
    private String getTableAlias(){   

        // The map is rebuilt on every call. Its keys are lower case, so the table name is lowered
        // before lookup; for example "Files" maps to "file".
        Hashtable<String,String> tableAliases = new Hashtable<>();
        tableAliases.put("taskassignments", "task_assignment");
        tableAliases.put("files", "file");
        tableAliases.put("folders", "folder");

        //make sure table name and alias are valid
        if (!StringUtils.isEmpty(this.tableName) && !StringUtils.isEmpty(tableAliases.get(this.tableName.toLowerCase()))){
            return tableAliases.get(this.tableName.toLowerCase());
        }

        return MISSING_ALIAS;
    }

    @Override
    public void handleResponse(ResponseContext response) throws ApiException {
        // Counted before any check, so an item that the type filter skips below has to undo it.
        rowCount++;
        JsonObject json = response.getBody();    

        // Error bodies are found by type "error". Their message is the indexed
        // context_info_errors_message values joined with ", ", or message when index 0 is empty.
        if (!StringUtils.isEmpty(json.getString("type")) && StringUtils.equals(json.getString("type"), "error")) {
            String msgBuffer = "";
            if (!StringUtils.isEmpty(response.getBody().getStringAt("context_info_errors_message", 0))) {
                int i = 0;
                // The loop stops at the first empty index. For example, "a" and "b" at indexes 0
                // and 1, with index 2 empty, give "a, b".
                while (!StringUtils.isEmpty(response.getBody().getStringAt("context_info_errors_message", i))) {
                    msgBuffer += response.getBody().getStringAt("context_info_errors_message", i);
                    i++;
                    if (!StringUtils.isEmpty(response.getBody().getStringAt("context_info_errors_message", i))) {
                        msgBuffer += ", ";
                    }
                }
            } else {
                msgBuffer = response.getBody().getString("message");
            }
            
            // The body's status value becomes the exception code.
            throw new ApiException(response.getBody().getString("status"), msgBuffer);
        } else {
            // the request failed: report the error response
            if (useErrorFallback) {
                String exceptionMessage = "";
                if (!StringUtils.isEmpty(response.getBody().getString("message"))){
                    exceptionMessage = response.getBody().getString("message");
                }
                else{
                    // With no message in the body, the raw response text is used, and the HTTP
                    // status code becomes the exception code.
                    exceptionMessage = request.getResponse();
                }
                throw new ApiException(request.getStatusCode() + "", exceptionMessage);
            }

        }
        
        /*
         * While more rows may follow, build the URL of the next page and store it together with
         * the number of rows read so far under NEXT_MARKER_KEY.
         */
       if (((this.rowCount + this.offset) <= this.limit  || this.limit == -1) && 
            paginator.getItems().get(paginator.getItems().size() - 1) == json && (this.limit > 0 && (this.rowCount + this.offset) < this.limit || this.limit == -1)){
            
           // Reached only for the item that is, by reference, the last in the pager's list, and
           // only with no limit or while rowCount plus offset is below a positive limit. For
           // example, with limit 10 and offset 0, rowCount 9 passes and 10 does not. The limit
           // parameter is added once, with "&" or "?" depending on whether the URL already has a
           // query string.
           if (!this.url.contains("limit") && this.url.contains("?")){
               this.url += "&limit=" + this.pageSize;
           }
           
           if (!this.url.contains("limit") && !this.url.contains("?")){
               this.url += "?limit=" + this.pageSize;
           }
           
            // A non-empty chunk_size selects stream-position paging, and otherwise a non-empty
            // total_count selects offset paging.
            if (!StringUtils.isEmpty(json.getStringAt("chunk_size", 0))) {
                // paging by stream position
                
                 if (this.url.contains("stream_position=")){
                     // For example, "...?limit=200&stream_position=55&x=1" reads 55 and replaces
                     // "stream_position=55" with the body's next_stream_position. A non-numeric
                     // position throws NumberFormatException.
                     int positionStart = this.url.indexOf("stream_position=") + "stream_position=".length();
                     
                     // The position runs up to the next "&" or the end of the URL.
                     long streamPosition = Long.parseLong(this.url.substring(positionStart).split("&")[0]);
                     
                      this.url = StringUtils.replace(this.url, "stream_position=" + streamPosition, "stream_position=" + json.getStringAt("next_stream_position", 0));
                 }
                 else{
                     // Without a position in the URL, next_stream_position is appended as a new
                     // parameter.
                     this.url += "&stream_position=" + json.getStringAt("next_stream_position", 0);
                 }
                   
                 // The marker is stored only while the pager holds no more items than chunk_size.
                 if (paginator.getItems().size() <= Integer.parseInt(json.getStringAt("chunk_size", 0))){
                     response.put(NEXT_MARKER_KEY, this.url + "|" + (this.rowCount + this.offset));
                 }
            }
            else if (!StringUtils.isEmpty(json.getStringAt("total_count", 0))){
                // paging by offset
                if (this.url.contains("offset=")){
                   int offsetStart = this.url.indexOf("offset="); 
                   offsetStart += "offset=".length();
                   // As with stream_position, the offset runs up to the next "&". The next page
                   // starts after every item of this one, those of another type included.
                   int offsetValue = Integer.parseInt(this.url.substring(offsetStart).split("&")[0]);
                   // For example, offset=400 with 200 items in the pager becomes offset=600.
                   this.url = StringUtils.replace(this.url, "offset=" + offsetValue, "offset=" + (offsetValue + paginator.getItems().size()));
                }
                else{
                    // On the first offset page, the new offset is this page's item count plus the
                    // rows from earlier requests.
                    this.url += "&offset=" + (paginator.getItems().size() + this.offset);
                }
                
                // Another page is announced only while the rows so far stay below total_count. For
                // example, total_count 450 with offset 400 and rowCount 50 gives 450, so no marker
                // is stored.
                if ((rowCount + this.offset) < Integer.parseInt(json.getStringAt("total_count", 0))){
                    response.put(NEXT_MARKER_KEY, this.url + "|" + (this.rowCount + this.offset));
                }
             }
        }
        
       // An item whose type differs from the table's alias is neither completed nor counted,
       // though a marker may already be on the response. Items without a type, and tables without
       // an alias, are not filtered.
       if(json.getString("type") != null && !StringUtils.equals(json.getString("type"), this.getTableAlias()) && !StringUtils.equals(this.MISSING_ALIAS, this.getTableAlias())){
           this.rowCount--;
           return;
       }

        // Each item is completed only while the running total stays within the limit, so with
        // limit 10 and offset 0 the eleventh item is dropped.
        if ((this.rowCount + this.offset) <= this.limit || this.limit == -1) {
            response.complete();
        }
    }

    @Override
    public void handleRequest(ResponseContext response) throws ApiException {
        // The token is checked first, so nothing is sent without it.
        if (StringUtils.isEmpty(response.getParameter("accesstoken"))) {
            throw ApiErrors.create("500", "You must provide the OAuth access token."
                    + " Refer to the help documentation to obtain the access token.", new Object[0]);
        }

        String data = "";

        boolean send = false;

        String repeatElementXpath = "/json";
        boolean isPatch = false;

        Hashtable<String, String> mappings = new Hashtable<>();

        // The url, request type and table name are kept in fields, because handleResponse and
        // getTableAlias read them later.
        this.url = response.getParameter("url");
        this.requestType = response.getParameter("requesttype");
        this.tableName = response.getParameter("query:table");
        
        // The pager is created before sending, because the error path below reuses it.
        paginator = new BoxPager(response);

        request = new HttpRequest(response.getHeaders());
        request.setAccept(JSON_TYPE);

        request.setAuthorization("Bearer " + response.getParameter("accesstoken"));

        request.setUrl(url);

        // These three top-level values are what handleResponse reads to decide on paging.
        mappings.put("/json/next_stream_position", "next_stream_position");
        mappings.put("/json/chunk_size", "chunk_size");
        mappings.put("/json/total_count", "total_count");

        String sharedLinkPass = "";

        if (!StringUtils.isEmpty(response.getParameter("sharedlinkpassword"))) {
            sharedLinkPass = response.getParameter("sharedlinkpassword");
        }

        if (!StringUtils.isEmpty(response.getParameter("sharedlink"))) {
            // The shared link, and its password when one is given, go into a single header value
            // joined with "&".
            request.addHeader("BoxApi", "shared_link=" + response.getParameter("sharedlink")
                    + (StringUtils.isEmpty(sharedLinkPass) ? "" : "&shared_link_password=" + sharedLinkPass));
        } else if (StringUtils.equals("shareditems", tableName)) {
            //"shareditems" requests must have the shared link attribute
            ApiErrors.validate(tableName);
        }

        if (!StringUtils.isEmpty(response.getParameter("isjsonpatch"))) {
            // Read only when present. It matters only for PUT, where it selects the JSON Patch
            // content type.
            isPatch = StringUtils.toBoolean(response.getParameter("isjsonpatch"), true);
        }

        // Only GET sets up paging and aggregates. POST, PUT and DELETE send once, and any other
        // request type sends nothing, so the pager starts on empty data.
        if (this.requestType.equals("GET")) {

            if (!StringUtils.isEmpty(response.getParameter("limit"))) {
                // A non-numeric limit or resultsSoFar throws NumberFormatException.
                this.limit = Integer.parseInt(response.getParameter("limit"));
            }

            if (!StringUtils.isEmpty(response.getParameter("resultsSoFar"))) {
                this.offset = Integer.parseInt(response.getParameter("resultsSoFar"));
            }

            Hashtable<String, String> aggs = new Hashtable<>();
            int aggCount = response.getCount("aggregatexpaths");
            // Aggregate paths and names are paired by index and lowered, and a repeated path keeps
            // the last name.
            for (int a = 0; a < aggCount; a++) {
                aggs.put(response.getValueAt("aggregatexpaths", a).toLowerCase(), response.getValueAt("aggregatenames", a).toLowerCase());
            }

            if (!StringUtils.isEmpty(response.getParameter("repeatElementXpath"))) {
                repeatElementXpath = response.getParameter("repeatElementXpath");
            }
            
            paginator.setHandler(this);
            paginator.setRecursive(false);
            paginator.paginated = true;
            paginator.setFormat("json");

            paginator.setAggregates(aggs);

            send = true;

        } else if (this.requestType.equals("POST")) {
            request.setContentType(JSON_TYPE);
            request.setBody(response.getParameter("postdata"));
            send = true;
        } else if (this.requestType.equals("PUT")) {
            if (isPatch) {
                request.setContentType(JSON_PATCH_TYPE);
            } else {
                request.setContentType(JSON_TYPE);
            }
            request.setBody(response.getParameter("postdata"));
            request.setUrl(url);
            send = true;
        } else if (this.requestType.equals("DELETE")) {
            send = true;
        }

        if (send) {
            try {
                // The request type string itself is used as the HTTP method.
                data = request.send(this.requestType);

                // make sure there is a single repeating element
                if (!StringUtils.isEmpty(data) && data.trim().charAt(0) == '{') {
                    // For example, a body of {"a":1} becomes [{"a":1}]. A body that already starts
                    // with "[" is left as it is.
                    data = "[" + data + "]";
                }

            } catch (ApiException e) {

                // For status 500, or a body containing "internal", the exception is thrown as it
                // is; other error bodies are read as rows, which report the error.
                if (request.getStatusCode() != 500 && !StringUtils.toLowerCase(request.getResponse()).contains("internal")) {
                    // The error body is read from the top level, and the fallback flag set here
                    // turns it into an exception in handleResponse.
                    repeatElementXpath = "/json";
                    useErrorFallback = true;
                    paginator.setHandler(this);
                    data = request.getResponse();
                } else {
                    throw e;
                }
            }
        }
        
        // Runs for every request type, including the error fallback, with empty data when nothing
        // was sent.
        paginator.start(data, mappings, repeatElementXpath, true);
    }

    @Override
    public String getDescription() {
        StringBuffer instructions = new StringBuffer();
        // A fixed info block whose input and output entries are wildcards.
        instructions.append("<rsb:info                     desc='Executes a request against Box.'>");
        instructions.append("<input name='*'               desc='Inputs may vary depending on the request being executed.' />");
        instructions.append("<output name='*'              desc='Outputs may vary depending on the request being executed.' />");
        instructions.append("</rsb:info>");
        return instructions.toString();
    }

    @Override
    public void onItems(ArrayList<JsonObject> rows) {
    }

    @Override
    public void onItem(JsonObject row) {
    }

}
