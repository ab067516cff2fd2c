package LorvaNia;

/**
 * Writes code for the default target language (an empty language name).
 */
public class DefaultCodeWriter extends CodeWriter
{
	@Override
	public String getLanguage()
	{
		return "the default language";
	}
}
