package LorvaNia;

/**
 * Writes code for ASP.NET pages (language "aspx" or "asp.net").
 */
public class AspNetCodeWriter extends CodeWriter
{
	@Override
	public String getLanguage()
	{
		return "ASP.NET";
	}
}
