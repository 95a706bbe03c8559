package vellavex.utilities.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;

import vellavex.utilities.Pair;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.ResultStatus;

public final class ZIPUtil {
	private static final byte[] ZIP_MAGIC = { 'P', 'K', 3, 4 };

	/**
	 * Whether the file starts with the signature of a zip entry.
	 */
	public static boolean isZipArchive(File file) throws IOException {
		return isZipArchive(file.toURI().toURL());
	}

	public static boolean isZipArchive(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			byte[] head = in.readNBytes(ZIP_MAGIC.length);
			return Arrays.equals(head, ZIP_MAGIC);
		}
	}

	/**
	 * Extracts the entries of <code>zip</code> into <code>destination</code> and closes the stream. An entry is left out
	 * when its first path segment is in <code>excludedFolders</code>, or when <code>includedFolders</code> is not empty
	 * and does not hold that segment. Existing files are replaced only with <code>overwrite</code>. Files that cannot be
	 * written are listed with their exception in the result. What <code>flag</code> and <code>entryHandler</code> are for
	 * is not known from the callers (the handler type declares no member), so they are not used.
	 */
	public static IResultStatus<List<Pair<File, Throwable>>> unzipEntries(ZipInputStream zip, Set<String> includedFolders, Set<String> excludedFolders,
			File destination, boolean overwrite, boolean flag, Object entryHandler, IProgressMonitor monitor) throws IOException {
		List<Pair<File, Throwable>> errors = new ArrayList<Pair<File, Throwable>>();
		String base = destination.getCanonicalPath();
		try (ZipInputStream in = zip) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				String name = entry.getName();
				String folder = name.contains("/") ? name.substring(0, name.indexOf('/')) : name;
				if (excludedFolders.contains(folder) || (!includedFolders.isEmpty() && !includedFolders.contains(folder))) {
					continue;
				}
				File target = new File(destination, name);
				String path = target.getCanonicalPath();
				if (!path.equals(base) && !path.startsWith(base + File.separator)) {
					errors.add(new Pair<File, Throwable>(target, new IOException("Entry is outside the destination folder: " + name)));
					continue;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				if (target.exists() && !overwrite) {
					continue;
				}
				target.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(target)) {
					in.transferTo(out);
				} catch (IOException e) {
					errors.add(new Pair<File, Throwable>(target, e));
				}
			}
		}
		return ResultStatus.createOK(errors);
	}
}
