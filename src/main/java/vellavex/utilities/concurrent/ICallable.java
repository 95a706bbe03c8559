package vellavex.utilities.concurrent;

/**
 * A callable whose exception type is a type parameter, so callers only handle what the body throws.
 */
public interface ICallable<T_Result, T_Exception extends Exception> {
	T_Result call() throws T_Exception;
}
