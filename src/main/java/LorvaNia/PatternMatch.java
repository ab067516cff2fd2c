package LorvaNia;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A compiled pattern; match(text) gives a PatternMatch that steps through its matches in text.
 */
class PatternMatch
{
	private final Pattern pattern;
	private Matcher matcher = null;

	PatternMatch(String regex)
	{
		this.pattern = Pattern.compile(regex);
	}

	private PatternMatch(Pattern pattern, String text)
	{
		this.pattern = pattern;
		this.matcher = pattern.matcher(text);
	}

	PatternMatch match(String text)
	{
		return new PatternMatch(this.pattern, text);
	}

	/** The first match. */
	boolean find()
	{
		this.matcher.reset();
		return this.matcher.find();
	}

	boolean findNext()
	{
		return this.matcher.find();
	}

	String group(int index)
	{
		return this.matcher.group(index);
	}
}
