package LorvaNia;

/**
 * Writes code for JSP pages (language "jsp").
 */
public class JspCodeWriter extends CodeWriter
{
	@Override
	public String getLanguage()
	{
		return "JSP";
	}
}
