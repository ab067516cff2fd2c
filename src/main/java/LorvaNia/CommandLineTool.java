package LorvaNia;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reads the command line of the driver's tool and runs its console.
 */
public class CommandLineTool
{
	public static final String NODE_ID = "nodeid";
	public static final String BUILD = "build";
	public static final String VERSION = "version";
	public static final String INSTALL_LICENSE = "license";

	/**
	 * An argument that starts with "-" or "--" names an option; any other is a value, the first
	 * of which is the connection string of the console.
	 */
	public static ParsedArgs parse(String[] args)
	{
		ParsedArgs parsed = new ParsedArgs();
		for (String arg : args)
		{
			if (arg.startsWith("-") && arg.length() > 1)
				parsed.addOption(arg.replaceFirst("^--?", ""));
			else
				parsed.addValue(arg);
		}
		return parsed;
	}

	/**
	 * Prints the title, then hands standard input and output to the shell with the connection
	 * string of the command line ("jdbc:box:" when none is given).
	 */
	public static void runConsole(DriverShell shell, ParsedArgs cmd, String title) throws Exception
	{
		System.out.println(title);
		shell.run(cmd.value("jdbc:box:"), new BufferedReader(new InputStreamReader(System.in)), System.out);
	}
}
