/*
 * Carries an Eclipse status together with a result value by copying the fields of a given status.
 * The OK factories start from the shared OK status, and the error factories build a new error
 * status under this plug-in id, always with a null result.
 */
package vellavex.utilities.status;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ResultStatus<T_Result> extends Status implements IResultStatus<T_Result> {
	/**
	 * Package-private so that the multi-status class reports under the same plug-in id.
	 */
	static final String PLUGIN_ID = "vellavex.mdf";

	private final T_Result result;

	/**
	 * Copies severity, plug-in, code, message and exception of <code>status</code>.
	 */
	public ResultStatus(IStatus status, T_Result result) {
		super(status.getSeverity(), status.getPlugin(), status.getCode(), status.getMessage(), status.getException());
		this.result = result;
	}

	@Override
	public T_Result getResult() {
		return result;
	}

	public static <T_Result> ResultStatus<T_Result> createOK() {
		// Gives a null result, which is the same as calling createOK(null).
		return new ResultStatus<T_Result>(Status.OK_STATUS, null);
	}

	public static <T_Result> ResultStatus<T_Result> createOK(T_Result result) {
		return new ResultStatus<T_Result>(Status.OK_STATUS, result);
	}

	public static <T_Result> ResultStatus<T_Result> createError(String message) {
		return createError(message, null);
	}

	public static <T_Result> ResultStatus<T_Result> createError(String message, Throwable exception) {
		return new ResultStatus<T_Result>(new Status(IStatus.ERROR, PLUGIN_ID, message, exception), null);
	}
}
