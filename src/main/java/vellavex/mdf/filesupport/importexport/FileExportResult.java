package vellavex.mdf.filesupport.importexport;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * The files of an export: the local file of each file object, the file objects that could not be
 * exported, and the exception that stopped the export.
 */
public class FileExportResult {
	private final Map<MDFFile, File> files = new HashMap<MDFFile, File>();

	private final Set<MDFFile> invalidElements = new HashSet<MDFFile>();

	private IOException exception;

	public void addFileToMDFFile(File file, MDFFile mdfFile) {
		files.put(mdfFile, file);
	}

	public Map<MDFFile, File> getFiles() {
		return files;
	}

	public void addInvalidElement(MDFFile mdfFile) {
		invalidElements.add(mdfFile);
	}

	public Set<MDFFile> getInvalidElements() {
		return invalidElements;
	}

	public IOException getException() {
		return exception;
	}

	public void setException(IOException exception) {
		this.exception = exception;
	}
}
