/*
 * Checked exception for a failure while writing XMI, with a message and optionally the cause.
 */
package vellavex.mdf.xmisynchronize;

public class MDFXMIWriterException extends Exception {
	private static final long serialVersionUID = 1L;

	public MDFXMIWriterException(String message) {
		super(message);
	}

	public MDFXMIWriterException(String message, Throwable cause) {
		super(message, cause);
	}
}
