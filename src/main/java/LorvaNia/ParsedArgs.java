package LorvaNia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The command line as CommandLineTool.parse reads it: the options named (lower case, without their
 * dashes) and the other arguments in their order.
 */
public class ParsedArgs
{
	private final Set<String> options = new HashSet<String>();
	private final List<String> values = new ArrayList<String>();

	void addOption(String name)
	{
		options.add(name.toLowerCase());
	}

	void addValue(String value)
	{
		values.add(value);
	}

	public boolean has(String option)
	{
		return options.contains(option.toLowerCase());
	}

	/**
	 * The first argument that is not an option, or the default when there is none.
	 */
	public String value(String defaultValue)
	{
		return values.isEmpty() ? defaultValue : values.get(0);
	}
}
