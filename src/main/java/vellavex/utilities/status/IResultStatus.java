package vellavex.utilities.status;

import org.eclipse.core.runtime.IStatus;

/**
 * A status that also carries the result of the work it reports on.
 */
public interface IResultStatus<T_Result> extends IStatus {
	T_Result getResult();
}
