package LorvaNia;

/**
 * Called by BoxPager once for each row of a reply; the row is the ResponseContext's body.
 */
public interface RequestListener {

    void handleResponse(ResponseContext response) throws ApiException;
}
