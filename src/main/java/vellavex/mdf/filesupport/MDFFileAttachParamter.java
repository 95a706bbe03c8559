package vellavex.mdf.filesupport;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * A local file to attach to a file object.
 */
public class MDFFileAttachParamter {
	private final String filePath;

	private final MDFFile mdfFile;

	public MDFFileAttachParamter(String filePath, MDFFile mdfFile) {
		this.filePath = filePath;
		this.mdfFile = mdfFile;
	}

	public String getFilePath() {
		return filePath;
	}

	public MDFFile getMDFFile() {
		return mdfFile;
	}
}
