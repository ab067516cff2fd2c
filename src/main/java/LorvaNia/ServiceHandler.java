package LorvaNia;

/**
 * A handler that answers a service request with a generated schema, or with the error form.
 */
public interface ServiceHandler
{
	void init(RequestContext ctx) throws ApiException;

	void prepare(RequestContext ctx, DataItem paras) throws ApiException;

	void generateSchema(RequestContext ctx) throws ApiException;

	void writeError(RequestContext ctx, ApiException ex) throws ApiException;
}
