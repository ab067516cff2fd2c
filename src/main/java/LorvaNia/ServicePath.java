package LorvaNia;

import java.util.Map;
import java.util.TreeMap;

/**
 * The request a service answers: its path under the service's base path, its query parameters
 * and its headers (header names match without regard to case).
 */
public class ServicePath
{
	private String basePath;
	private String path;
	private Map<String, String> parameters;
	private Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public ServicePath(String basePath, String path, Map<String, String> parameters, Map<String, String> headers)
	{
		this.basePath = basePath;
		this.path = path;
		this.parameters = parameters;
		this.headers.putAll(headers);
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getPath()
	{
		return path;
	}

	public String getParameter(String name)
	{
		return parameters.get(name);
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}
}
