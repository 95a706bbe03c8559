package vellavex.mdf.filesupport.richtext;

import java.io.File;

/**
 * Handles the entries of an archive in the old format, where each rich text is a folder of files,
 * extracted into a destination folder.
 */
public class OldFileBasedRichTextEntryHandler {
	private final File destinationFolder;

	public OldFileBasedRichTextEntryHandler(File destinationFolder) {
		this.destinationFolder = destinationFolder;
	}
}
