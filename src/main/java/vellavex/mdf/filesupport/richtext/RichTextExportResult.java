package vellavex.mdf.filesupport.richtext;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.utilities.Pair;

/**
 * The rich texts of an export that could not be exported, each as the attribute name and object
 * that refer to it, and the exception that stopped the export.
 */
public class RichTextExportResult {
	private final Set<Pair<String, MDFObject>> invalidElements = new HashSet<Pair<String, MDFObject>>();

	private IOException exception;

	public Set<Pair<String, MDFObject>> getInvalidElements() {
		return invalidElements;
	}

	public IOException getException() {
		return exception;
	}

	public void setException(IOException exception) {
		this.exception = exception;
	}
}
