/*
 * Checked exception for a failure while reading XMI, with a message and optionally the cause.
 */
package vellavex.mdf.xmisynchronize;

public class MDFXMIReaderException extends Exception {
	private static final long serialVersionUID = 1L;

	public MDFXMIReaderException(String message) {
		super(message);
	}

	public MDFXMIReaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
