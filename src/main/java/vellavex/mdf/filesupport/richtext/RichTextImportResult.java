package vellavex.mdf.filesupport.richtext;

import java.io.File;
import java.util.Collections;
import java.util.List;

import vellavex.utilities.Pair;

/**
 * The files of a rich text import that could not be extracted, with their errors.
 */
public class RichTextImportResult {
	private List<Pair<File, Throwable>> zipErrors = Collections.emptyList();

	public List<Pair<File, Throwable>> getZipErrors() {
		return zipErrors;
	}

	public void setZipErrors(List<Pair<File, Throwable>> zipErrors) {
		this.zipErrors = zipErrors;
	}
}
