package vellavex.utilities.fileaccess;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the content of a file; each call gives a new stream that the caller closes.
 */
public interface IFileReader {
	InputStream getReader() throws IOException;
}
