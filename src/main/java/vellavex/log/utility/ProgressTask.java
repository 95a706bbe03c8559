package vellavex.log.utility;

/**
 * A task whose progress runs from getMinimum() to getMaximum().
 */
public interface ProgressTask {
	int getMinimum();

	int getMaximum();

	int getValue();
}
