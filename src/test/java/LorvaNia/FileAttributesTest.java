/*
 * Checks parsing a line of values by a list of attribute keys, split on semicolons and spaces and
 * matched by position.
 */
package LorvaNia;

import static org.junit.Assert.*;

import org.junit.Test;

public class FileAttributesTest
{
	@Test
	public void parsesAValuesLineByItsKeys()
	{
		FileAttributes fa = new FileAttributes("filename; filesize owner");
		// The owner key is not read by any getter, and a missing filetime reads as an empty
		// string.
		fa.parseAttributes("report.txt;2048 alice");
		assertEquals("report.txt", fa.getFileName());
		assertEquals(2048L, fa.getFileSize());
		assertEquals("", fa.getFileTime());
		assertFalse(fa.isReadOnly());
	}

	@Test
	public void filetimeKeysAreJoinedAndMissingValuesStopTheParse()
	{
		// Two filetime keys take two values joined by a space. With no value left for filename,
		// the parse stops and the name stays empty.
		FileAttributes fa = new FileAttributes("filetime filetime filename");
		fa.parseAttributes("2016-05-01 10:22");
		assertEquals("2016-05-01 10:22", fa.getFileTime());
		assertEquals("", fa.getFileName());
	}

	@Test(expected = NumberFormatException.class)
	public void aNonNumericSizeIsRefused()
	{
		new FileAttributes("filesize").parseAttributes("big");
	}
}
