/*
 * Runs one named procedure against the Box REST API and returns its outputs as a single row.
 * execute maps the call's arguments onto the declared inputs (by name, else by position), fills in
 * declared defaults, checks required inputs, then run dispatches on the operation name. Each
 * branch reads inputs through in and writes into the outputs map, which execute turns into
 * VARCHAR(2000) columns in declared output order. Requests go through send, which adds the bearer
 * token from the OAuthAccessToken property, and reply parses a response into its first flattened
 * JSON row. Each execute call builds a fresh instance, so both maps last for one call only.
 */
package LorvaNia;

import java.io.File;
import java.nio.file.Files;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

/**
 * The .rsb procedures (boxadoExecuteOperation, chosen by the script's operationName): file
 * download and uploads, shared links, and the OAuth procedures through OAuthSettings.
 */
public class BoxProcedures {

    /**
     * Base of the API calls that read or change items; uploads go to the separate UPLOAD host
     * instead.
     */
    private static final String API = "https://api.box.com/2.0/";
    /**
     * Upload root: a new file posts to UPLOAD + "content", a new version of file 123 to UPLOAD +
     * "123/content".
     */
    private static final String UPLOAD = "https://upload.box.com/api/2.0/files/";

    private final ConnectionImpl connection;
    /**
     * Input values by name, ignoring case, so an argument named fileid fills FileID; an argument
     * given twice keeps the later value.
     */
    private final TreeMap<String, String> inputs = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Filled by run and its helpers, then read by execute under each declared output name;
     * ignoring case lets "URL" match a declared "Url".
     */
    private final TreeMap<String, String> outputs = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Only execute builds instances, one per call.
     */
    private BoxProcedures(ConnectionImpl connection) {
        this.connection = connection;
    }

    /**
     * Runs the operation with the call's arguments as the script's inputs: by name, or else in the
     * order the inputs are declared (arguments past them are the outputs' places), with the
     * declared defaults. Gives one row of the declared outputs.
     */
    public static QueryResult execute(String operationName, OperationInfo info, ExecStatement call, ConnectionImpl connection)
            throws Exception {
        BoxProcedures procedure = new BoxProcedures(connection);
        // Counts the unnamed arguments taken as inputs; it stops advancing once the declared
        // inputs run out.
        int position = 0;
        for (Parameter p : call.getParameters()) {
            String name = p.getName();
            // An unnamed argument takes the next declared input's name; with three inputs, a
            // fourth unnamed argument keeps a null name and is dropped below.
            if (name == null && position < info.getInputs().size()) {
                name = ((ColumnDefinition) info.getInputs().get(position++)).name;
            } else if (name != null && find(info.getInputs(), name) == null && find(info.getOutputs(), name) == null) {
                // A named argument must match an input or an output, ignoring case; one naming an
                // output is still stored among the inputs.
                throw new ApiException("ExecuteException", "The procedure {0} has no parameter {1}.", operationName, name);
            }
            // A SQL NULL argument stores nothing, so the declared default applies below.
            if (name != null && p.getValue() != null) {
                procedure.inputs.put(name, p.getValue().asString(null));
            }
        }
        for (Object o : info.getInputs()) {
            ColumnDefinition input = (ColumnDefinition) o;
            // Both null and "" count as not given and are replaced by the default, which may
            // itself be null.
            if (StringUtils.isEmpty(procedure.inputs.get(input.name))) {
                procedure.inputs.put(input.name, input.defaultValue);
            }
            // Required inputs are checked only after defaults are filled in, so a required input
            // with a default passes here.
            if (input.required) {
                procedure.in(input.name, true);
            }
        }
        procedure.run(operationName);
        // One column per declared output, in declared order; an output run never set is null in
        // the row, and values under undeclared names are dropped.
        Column[] columns = new Column[info.getOutputs().size()];
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String name = ((ColumnDefinition) info.getOutputs().get(i)).name;
            columns[i] = new Column(name, Types.VARCHAR, 2000);
            row[i] = procedure.outputs.get(name);
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        rows.add(row);
        return new EntityQueryResult(call, columns, rows);
    }

    /**
     * First column whose name equals the given one ignoring case, or null when none does.
     */
    private static ColumnDefinition find(List<?> columns, String name) {
        for (Object c : columns) {
            if (((ColumnDefinition) c).name.equalsIgnoreCase(name)) {
                return (ColumnDefinition) c;
            }
        }
        return null;
    }

    /**
     * Never returns null: a missing optional input comes back as "", so callers test isEmpty
     * directly.
     */
    private String in(String name, boolean required) throws ApiException {
        String value = inputs.get(name);
        if (required && StringUtils.isEmpty(value)) {
            throw new ApiException("ExecuteException", "The input {0} is required.", name);
        }
        return StringUtils.valueOrDefault(value, "");
    }

    private void run(String operationName) throws Exception {
        OAuthSettings oauth = new OAuthSettings(connection::getProperty);
        switch (operationName) {
            case "DownloadFile": {
                // FileID goes into the path as given: FileID 123 requests files/123/content.
                String url = API + "files/" + in("FileID", true) + "/content";
                File target = new File(in("DownloadTo", true));
                // The whole reply body is held in memory and then written to DownloadTo;
                // Files.write with no options creates the file or truncates an existing one.
                Files.write(target.toPath(), send("GET", url, null, null).getResponseBytes());
                break;
            }
            case "UploadFile": {
                File file = new File(in("FilePath", true));
                // No ParentId means parent folder id "0".
                String parent = StringUtils.defaultIfEmpty(in("ParentId", false), "0");
                // For FilePath /tmp/a.txt and no ParentId the attributes are
                // {"name":"a.txt","parent":{"id":"0"}}, each value passed through BoxPager.quote.
                upload(UPLOAD + "content", file, "{\"name\":" + BoxPager.quote(file.getName()) + ",\"parent\":{\"id\":" + BoxPager.quote(parent) + "}}");
                break;
            }
            case "UploadFileVersion": {
                // With no NewName the attributes are "{}", so only the content changes; otherwise
                // they carry the new name.
                String name = in("NewName", false);
                upload(UPLOAD + in("FileId", true) + "/content", new File(in("FilePath", true)),
                        name.isEmpty() ? "{}" : "{\"name\":" + BoxPager.quote(name) + "}");
                break;
            }
            case "ShareAnItem":
                share();
                break;
            case "GetOAuthAuthorizationURL":
                // The OAuth branches return at once, so their outputs never include Success; their
                // values come from OAuthSettings.
                outputs.put("URL", oauth.buildAuthorizationUrl(in("CallbackUrl", false), in("Scope", false), in("Grant_Type", false)));
                return;
            case "GetOAuthAccessToken":
                outputs.putAll(oauth.getAccessToken(in("AuthMode", false), in("CallbackUrl", false), in("Scope", false), in("Verifier", false)));
                return;
            case "RefreshOAuthAccessToken":
                outputs.putAll(oauth.refreshAccessToken(in("OAuthRefreshToken", true)));
                return;
            default:
                throw new ApiException("ExecuteException", "The operation {0} is not supported.", operationName);
        }
        // Reached only by the four file operations after their requests succeed; a failure throws
        // before it.
        outputs.put("Success", "true");
    }

    /** Sends the file as Box's multipart upload: its attributes (JSON), then its content. */
    private void upload(String url, File file, String attributes) throws Exception {
        MimeMessage message = new MimeMessageDefault();
        message.setContentType("multipart/form-data");
        // Part 0 holds the attributes and part 1 the file; the setters below address them by these
        // indices, so the order they are added in matters.
        message.addPart(new MimePart(false, message));
        message.addPart(new MimePart(false, message));
        message.setPartDisposition(0, "form-data; name=\"attributes\"");
        message.setPartBytes(0, StringUtil.toBytes(attributes));
        message.setPartDisposition(1, "form-data; name=\"file\"");
        message.setPartName(1, file.getName());
        message.setPartContentType(1, "application/octet-stream");
        message.setPartFilePath(1, file.getPath());
        // Serialized here, before the boundary and the bytes are read below.
        message.saveToBytes();
        // The boundary goes into the Content-Type header so the server can split the parts.
        String type = "multipart/form-data; boundary=\"" + message.getBoundary() + "\"";
        // The reply holds an entries list; the new file or version ID is the "id" of its first
        // entry.
        outputs.put("ID", reply(send("POST", url, type, message.getBytes()), "/json/entries").get("id"));
    }

    /**
     * Sets the shared link of the file Item_ID, or of the folder when there is no such file.
     * Access null leaves the access to Box's default; the permissions go with open and company
     * access only.
     */
    private void share() throws Exception {
        String access = in("Access", false);
        List<String> link = new ArrayList<String>();
        // Access given as the text "null", in any case, leaves access out of the request; any
        // other value is sent as given.
        if (!access.equalsIgnoreCase("null")) {
            link.add("\"access\":" + BoxPager.quote(access));
        }
        // Each optional setting is added under its lower-cased name, e.g. Unshared_At as
        // "unshared_at", and only when it has a value.
        for (String name : new String[]{"Password", "Unshared_At"}) {
            if (!in(name, false).isEmpty()) {
                link.add(BoxPager.quote(name.toLowerCase()) + ":" + BoxPager.quote(in(name, false)));
            }
        }
        // Permissions are sent only with open or company access, each with true passed as the
        // default to StringUtils.toBoolean.
        if (access.equalsIgnoreCase("open") || access.equalsIgnoreCase("company")) {
            link.add("\"permissions\":{\"can_preview\":" + StringUtils.toBoolean(in("Can_Preview", false), true)
                    + ",\"can_download\":" + StringUtils.toBoolean(in("Can_Download", false), true) + "}");
        }
        // Access open with nothing else gives
        // {"shared_link":{"access":"open","permissions":{"can_preview":true,"can_download":true}}}.
        String body = "{\"shared_link\":{" + String.join(",", link) + "}}";
        String id = in("Item_ID", true);
        HttpRequest request;
        // The ID is tried as a file first; fields=shared_link asks for the link in the reply.
        try {
            request = send("PUT", API + "files/" + id + "?fields=shared_link", "application/json", StringUtil.toBytes(body));
        } catch (ApiException e) {
            // Only a 404 sends the same body to the folder endpoint; any other failure is rethrown
            // unchanged.
            if (!"404".equals(e.getCode())) {
                throw e;
            }
            request = send("PUT", API + "folders/" + id + "?fields=shared_link", "application/json", StringUtil.toBytes(body));
        }
        // Nested names come back joined with "_", so the link's url is read as shared_link_Url
        // below.
        JsonObject item = reply(request, "/json");
        for (String name : new String[]{"Url", "Download_Url", "Download_Count", "Is_Password_Enabled", "Unshared_At", "Preview_Count",
                "Effective_Access"}) {
            // The outputs drop the shared_link_ prefix.
            outputs.put(name, item.get("shared_link_" + name));
        }
    }

    /** Sends the request with the connection's token and settings; Box's error reply throws its message. */
    private HttpRequest send(String method, String url, String contentType, byte[] body) throws ApiException {
        HttpRequest request = new HttpRequest(HttpRequest.settingsOf(connection, new JsonObject()));
        request.setUrl(url);
        // With no OAuthAccessToken the header still goes out, with an empty token.
        request.setAuthorization("Bearer " + StringUtils.valueOrDefault(connection.getProperty("OAuthAccessToken"), ""));
        // Content type and body are set only together; a GET passes null for both.
        if (contentType != null) {
            request.setContentType(contentType);
            request.setBody(body);
        }
        try {
            request.send(method);
        } catch (ApiException e) {
            JsonObject error;
            try {
                // Parses the failed reply; a body that is not JSON rethrows the original error.
                error = reply(request, "/json");
            } catch (Exception notJson) {
                throw e;
            }
            // A reply of type "error" goes to BoxRequestHandler to throw with its message; if that
            // does not throw, the original error is rethrown.
            if ("error".equals(error.get("type"))) {
                ResponseContext response = new ResponseContext();
                response.setBody(error);
                new BoxRequestHandler().handleResponse(response);
            }
            throw e;
        }
        return request;
    }

    /** The first row at the path of the JSON reply, nested names joined with "_". */
    private static JsonObject reply(HttpRequest request, String path) throws ApiException {
        ResponseContext response = new ResponseContext();
        // BoxPager flattens the JSON found at path into the response's rows; only the first row is
        // returned.
        new BoxPager(response).start(request.getResponse(), new Hashtable<String, String>(), path, true);
        return response.getResults().get(0);
    }
}
