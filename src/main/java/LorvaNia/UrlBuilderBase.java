package LorvaNia;

/**
 * Base of the classes that build a request URL from a statement (QueryUrlBuilder).
 */
public abstract class UrlBuilderBase
{
}
