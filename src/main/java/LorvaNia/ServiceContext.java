package LorvaNia;

import java.util.HashMap;

/**
 * The service call being answered on this thread; see ContextProvider.
 */
public class ServiceContext
{
	private ServicePath request;

	/**
	 * A context with an empty request: no path, parameters or headers.
	 */
	public ServiceContext()
	{
		this(new ServicePath("", "", new HashMap<String, String>(), new HashMap<String, String>()));
	}

	public ServiceContext(ServicePath request)
	{
		this.request = request;
	}

	public ServicePath getRequest()
	{
		return request;
	}
}
