package LorvaNia;

/**
 * Base of the classes that build a request URL from a statement (QueryUrlBuilder).
 */
public abstract class UrlBuilderBase
{
    /** The URL for the statement the builder was given. */
    public abstract String build() throws ApiException;
}
