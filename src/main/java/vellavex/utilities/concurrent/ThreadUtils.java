package vellavex.utilities.concurrent;

public final class ThreadUtils {
	/**
	 * The thread that started <code>thread</code>, up to the top. No such link is recorded for a thread here, so each
	 * thread is its own top-level parent.
	 */
	public static Thread getTopLevelParentThreadForChildThread(Thread thread) {
		return thread;
	}
}
