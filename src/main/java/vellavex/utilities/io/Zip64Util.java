package vellavex.utilities.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import de.schlichtherle.io.archive.zip.ZipEntry;
import de.schlichtherle.io.archive.zip.ZipOutputArchive;

import vellavex.utilities.Pair;

public final class Zip64Util {
	/**
	 * Adds a file, or each file below a folder, to the archive under <code>[folder/][id/]path</code>, where path is the
	 * file's path without its first <code>prefixLength</code> characters. Files and folders whose name is in
	 * <code>exclude</code> are skipped; a file that cannot be opened is listed in <code>errors</code>. Failures while
	 * writing the archive are thrown.
	 */
	public static void addFileRecursively(ZipOutputArchive out, String id, File file, int prefixLength, List<String> exclude, String folder,
			List<Pair<File, Throwable>> errors, IProgressMonitor monitor) throws IOException {
		if (exclude != null && exclude.contains(file.getName())) {
			return;
		}
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					addFileRecursively(out, id, child, prefixLength, exclude, folder, errors, monitor);
				}
			}
			return;
		}
		String name = file.getPath().substring(prefixLength).replace(File.separatorChar, '/');
		if (id != null) {
			name = id + "/" + name;
		}
		if (folder != null) {
			name = folder + "/" + name;
		}
		InputStream in;
		try {
			in = new FileInputStream(file);
		} catch (IOException e) {
			errors.add(new Pair<File, Throwable>(file, e));
			return;
		}
		try (InputStream input = in) {
			out.putNextEntry(new ZipEntry(name));
			input.transferTo(out);
			out.closeEntry();
		}
	}
}
