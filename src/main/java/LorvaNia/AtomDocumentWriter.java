package LorvaNia;

/**
 * Base of the Atom document writers: the text is built in output and sent to the response stream
 * of the RequestContext piece by piece with writeContent.
 */
public abstract class AtomDocumentWriter {

    protected StringBuilder output = new StringBuilder();
    protected boolean initialized = false;
    /** The OData version the document is written for. */
    protected double version = 4.0;
    /** The workspace title; null gives "Default". */
    protected String title = null;
    protected String indent1 = "  ";
    protected String indent2 = "    ";
    protected String indent3 = "      ";

    public abstract void writeDocument(RequestContext requestContext) throws ApiException;

    public abstract void writeDocument(RequestContext requestContext, DataItem metadata) throws ApiException;

    protected abstract String getContentType(RequestContext request) throws ApiException;

    /**
     * Sends the text written so far to the response stream and empties output; the first call
     * also sets the Content-Type response header. Without a stream the text stays in output.
     */
    protected void writeContent(RequestContext requestContext) throws ApiException {
        DataItem headers = requestContext.getItem("_httpheaders");
        if (headers.get("Content-Type") == null) {
            headers.setValue("Content-Type", getContentType(requestContext));
        }
        if (requestContext.responseStream == null || output.length() == 0) {
            return;
        }
        try {
            requestContext.responseStream.write(ResponseFactory.toBytes(output.toString()));
            requestContext.responseStream.flush();
            output.setLength(0);
        } catch (Exception ex) {
            throw new ApiException("rsb:console_repsonse", "Unable to write the document to the response: " + ErrorFormatter.describe(ex));
        }
    }
}
