package vellavex.mdf.filesupport;

/**
 * Checksum and size of a file handed to the file repository.
 */
public class FileStoreData {
	private final String checkSum;

	private final long size;

	public FileStoreData(String checkSum, long size) {
		this.checkSum = checkSum;
		this.size = size;
	}

	public String getCheckSum() {
		return checkSum;
	}

	public long getSize() {
		return size;
	}
}
