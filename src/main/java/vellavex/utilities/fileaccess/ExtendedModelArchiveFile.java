package vellavex.utilities.fileaccess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A model archive as written by the XMI writer: the model in the entry "model.xmi", optionally the serialized model in
 * "model.cache".
 */
public class ExtendedModelArchiveFile {
	private static final String MODEL_ENTRY = "model.xmi";
	private static final String CACHE_ENTRY = "model.cache";

	private final ZipFile archive;

	public ExtendedModelArchiveFile(File file) throws IOException {
		this.archive = new ZipFile(file);
	}

	/**
	 * A new stream of the cache entry, or null if the archive has none.
	 */
	public InputStream getCacheFileInputStream() throws IOException {
		ZipEntry entry = archive.getEntry(CACHE_ENTRY);
		return (entry != null) ? archive.getInputStream(entry) : null;
	}

	public IFileReader getModelReader() {
		return () -> archive.getInputStream(archive.getEntry(MODEL_ENTRY));
	}

	public void closeArchive() throws IOException {
		archive.close();
	}
}
