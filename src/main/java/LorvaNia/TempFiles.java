package LorvaNia;

import java.io.File;
import java.io.IOException;

/**
 * Temporary files.
 */
public class TempFiles {

	/** A new empty file in the folder, or in the system's temporary folder when it is "". */
	public static File createTempFile(String folder) throws IOException {
		return File.createTempFile("mime", ".tmp", folder.length() == 0 ? null : new File(folder));
	}
}
