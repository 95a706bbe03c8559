package vellavex.utilities.fileaccess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtil {
	/**
	 * Deletes a file or a folder with all it holds; true if it was deleted.
	 */
	public static boolean deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		return dir.delete();
	}

	/**
	 * The file of a file: URL; the content of any other URL is copied into a temporary file first.
	 */
	public static File getFile(URL url) throws IOException {
		if ("file".equals(url.getProtocol())) {
			try {
				return new File(url.toURI());
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
		}
		File file = File.createTempFile("mdf", ".tmp");
		file.deleteOnExit();
		try (InputStream in = url.openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}
}
