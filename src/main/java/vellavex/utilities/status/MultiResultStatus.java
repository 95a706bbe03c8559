/*
 * Pairs an Eclipse multi-status with a result value. The private constructor sets the severity
 * itself, so the two factories give an OK or an ERROR status whose severity the merged children
 * can later raise.
 */
package vellavex.utilities.status;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

/**
 * A multi-status with a result; statuses merged in with add/addAll can raise its severity.
 */
public class MultiResultStatus<T_Result> extends MultiStatus implements IResultStatus<T_Result> {
	private final T_Result result;

	private MultiResultStatus(int severity, String message, Throwable exception, T_Result result) {
		// The second argument is the status code, not a severity, so the severity is set
		// separately right after.
		super(ResultStatus.PLUGIN_ID, IStatus.OK, message, exception);
		setSeverity(severity);
		this.result = result;
	}

	@Override
	public T_Result getResult() {
		return result;
	}

	public static <T_Result> MultiResultStatus<T_Result> create(String message, T_Result result) {
		return new MultiResultStatus<T_Result>(IStatus.OK, message, null, result);
	}

	public static <T_Result> MultiResultStatus<T_Result> createError(T_Result result, String message, Throwable exception) {
		return new MultiResultStatus<T_Result>(IStatus.ERROR, message, exception, result);
	}
}
