/*
 * Unchecked exception carrying a message. The second constructor also records an
 * InterruptedException as the cause, which getCause returns.
 */
package vellavex.mdf.exception;

public class RepositoryLockedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RepositoryLockedException(String message, Object repository) {
		super(message);
	}

	public RepositoryLockedException(String message, Object repository, InterruptedException cause) {
		super(message, cause);
	}
}
