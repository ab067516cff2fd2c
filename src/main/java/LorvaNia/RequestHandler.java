package LorvaNia;

/**
 * Runs one request described by the parameters of a ResponseContext.
 */
public interface RequestHandler {

    void handleRequest(ResponseContext response) throws ApiException;

    /** The script-style description of the handler's inputs and outputs. */
    String getDescription();
}
