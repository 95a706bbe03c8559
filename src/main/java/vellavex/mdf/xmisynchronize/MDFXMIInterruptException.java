package vellavex.mdf.xmisynchronize;

/**
 * Thrown when an export is interrupted by setInterruptExport(true).
 */
public class MDFXMIInterruptException extends Exception {
	private static final long serialVersionUID = 1L;

	public MDFXMIInterruptException() {
		super();
	}
}
