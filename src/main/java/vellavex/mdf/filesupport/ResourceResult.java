/*
 * Immutable holder of an OK or ERROR kind and a message text; both are set once in the constructor
 * and only read afterwards.
 */
package vellavex.mdf.filesupport;

/**
 * Outcome of a file action with its message.
 */
public class ResourceResult {
	public enum ResultType {
		OK, ERROR
	}

	private final ResultType resultType;

	private final String message;

	public ResourceResult(ResultType resultType, String message) {
		this.resultType = resultType;
		this.message = message;
	}

	public ResultType getResultType() {
		return resultType;
	}

	public String getMessage() {
		return message;
	}
}
