package LorvaNia;

/**
 * Finds the account token of a service request.
 */
public class TokenUtils
{
	/**
	 * The account from the query parameter, else the header, else the "@"-prefixed parameter,
	 * else the first "@segment" of the path below the base path; null when there is none.
	 */
	public static String getToken(ServiceContext ctx)
	{
		ServicePath req = ctx.getRequest();
		String token = req.getParameter(AccountKeys.ACCOUNT_PARAMETER);
		if (token == null) token = req.getHeader(AccountKeys.ACCOUNT_HEADER);
		if (token == null) token = req.getParameter("@" + AccountKeys.ACCOUNT_KEY);
		if (token != null) return token;
		for (String segment : req.getPath().substring(req.getBasePath().length()).split("/"))
		{
			if (segment.startsWith("@") && segment.length() > 1) return segment.substring(1);
		}
		return null;
	}
}
