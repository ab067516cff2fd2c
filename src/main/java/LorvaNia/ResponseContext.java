package LorvaNia;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One request and its results. The parameters are the inputs a RequestHandler reads (url,
 * requesttype, accesstoken, postdata, limit, resultsSoFar, repeatElementXpath, query:table...); a
 * name may hold several values (aggregatexpaths). The body is the row being handled: put adds to
 * it and complete or flush appends it to the results.
 */
public class ResponseContext {

    private final JsonObject parameters = new JsonObject();
    /** The settings HttpRequest is given: connection settings by name (Timeout) and "header:NAME" entries. */
    private final JsonObject headers = new JsonObject();
    private JsonObject body = new JsonObject();
    private final ArrayList<JsonObject> results = new ArrayList<JsonObject>();
    private String nextPage;
    private String status = "";
    private String statusMessage = "";

    public String getParameter(String name) {
        return parameters.getStringAt(name, 0);
    }

    public void setParameter(String name, String value) {
        parameters.setString(name, value);
    }

    public int getCount(String name) {
        return parameters.getCount(name);
    }

    public String getValueAt(String name, int index) {
        return parameters.getStringAt(name, index);
    }

    /** Each parameter with its first value. */
    public Hashtable<String, String> getValues() {
        Hashtable<String, String> all = new Hashtable<String, String>();
        for (String name : parameters.getKeys()) {
            all.put(name, parameters.getStringAt(name, 0));
        }
        return all;
    }

    public JsonObject getHeaders() {
        return headers;
    }

    public JsonObject getBody() {
        return body;
    }

    public void setBody(JsonObject body) {
        this.body = body;
    }

    public void put(String name, String value) {
        body.setString(name, value);
    }

    /** Appends the body to the results. */
    public void complete() {
        results.add(body);
    }

    /** Appends the body to the results and starts an empty one. */
    public void flush() {
        complete();
        body = new JsonObject();
    }

    public void putStatus(String status, String message) {
        this.status = status;
        this.statusMessage = message;
    }

    public ArrayList<JsonObject> getResults() {
        return results;
    }

    /** The rows@next marker ("url|rows so far") of the last page read, or null when it was the last. */
    public String getNextPage() {
        return nextPage;
    }

    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }
}
