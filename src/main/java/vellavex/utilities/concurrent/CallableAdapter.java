package vellavex.utilities.concurrent;

/**
 * An ICallable that is handed its input before it is called.
 */
public abstract class CallableAdapter<T_Result, T_Input, T_Exception extends Exception> implements ICallable<T_Result, T_Exception> {
	protected T_Input input;

	public void setInput(T_Input input) {
		this.input = input;
	}
}
