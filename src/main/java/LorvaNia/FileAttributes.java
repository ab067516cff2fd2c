package LorvaNia;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds the file attributes of one entry, read from a list of attribute keys
 * and a matching list of values.
 */
class FileAttributes
{
	private String[] keys;
	private String value;
	private boolean readOnly;
	private long fileSize;
	private String fileTime;
	private String fileName;

	/**
	 * @param attributes Attribute keys, separated by spaces or semicolons.
	 */
	FileAttributes(String attributes)
	{
		keys = null;
		value = null;
		readOnly = false;
		fileSize = 0;
		fileTime = "";
		fileName = "";
		// Only the key list is taken from the argument here. The file values stay at their
		// defaults until parseAttributes.
		setValue(attributes);
	}

	public String getValue()
	{
		return value;
	}
	/**
	 * @param value Attribute keys, separated by spaces or semicolons.
	 */
	public void setValue(String value)
	{
		Vector keyList = new Vector();
        // Keys are split on spaces and semicolons. Empty keys cannot occur because separators are
        // not returned as tokens.
        StringTokenizer token = new StringTokenizer(value, " ;");
        while(token.hasMoreTokens()) keyList.add(token.nextToken().trim());

        keys = (String[])keyList.toArray(new String[0]);
		this.value = value;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public String getFileTime()
	{
		return fileTime;
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * @param attribute Attribute values in the order of the keys.
	 */
	public void parseAttributes(String attribute)
	{
        StringTokenizer token = new StringTokenizer(attribute, " ;");

		// Values are matched to keys by position. Parsing stops quietly when values run out, and
		// extra values are ignored.
		for(int i = 0; i < keys.length; i++)
		{
			if(!token.hasMoreTokens())
			return;
			String tok = token.nextToken();

			if(keys[i].equalsIgnoreCase("filename")) {
				fileName = tok;
			} else if(keys[i].equalsIgnoreCase("filetime")) {
				// Several filetime keys are joined with a space, so values "a" and "b" give "a b".
				// Values add to what an earlier call left.
				if(fileTime.length() > 0)
					fileTime += " ";
				fileTime += tok;
			} else if(keys[i].equalsIgnoreCase("filesize")) {
				// A non-numeric size throws NumberFormatException.
				fileSize = Long.parseLong(tok);
			}
		}
	}
}
