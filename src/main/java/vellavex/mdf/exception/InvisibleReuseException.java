/*
 * Unchecked exception, so callers need not declare it; it carries no message or cause.
 */
package vellavex.mdf.exception;

public class InvisibleReuseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InvisibleReuseException(Object reusedObject) {
		super();
	}
}
