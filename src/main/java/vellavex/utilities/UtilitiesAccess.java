/*
 * Gives every caller the same FileReaderFactory, which is created when the class is loaded.
 */
package vellavex.utilities;

import vellavex.utilities.fileaccess.FileReaderFactory;

public final class UtilitiesAccess {
	private static final FileReaderFactory FILE_READER_FACTORY = new FileReaderFactory();

	public static FileReaderFactory getFileReaderFactory() {
		return FILE_READER_FACTORY;
	}
}
