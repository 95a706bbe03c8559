package vellavex.utilities.fileaccess;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileReaderFactory {
	/**
	 * A reader of <code>file</code>; with <code>buffered</code> its streams are buffered.
	 */
	public IFileReader createFileReader(final File file, final boolean buffered) {
		return () -> {
			InputStream in = new FileInputStream(file);
			return buffered ? new BufferedInputStream(in) : in;
		};
	}
}
