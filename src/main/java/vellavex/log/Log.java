package vellavex.log;

import java.text.MessageFormat;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;

import vellavex.log.utility.ProgressTask;

/**
 * Headless log on java.util.logging (logger "vellavex.log"). Texts are MessageFormat patterns filled with the arguments;
 * status bar and progress bar go to the log as well.
 */
public final class Log {
	private static final Logger LOGGER = Logger.getLogger("vellavex.log");

	private static ProgressTask progressTask;

	public static String formatString(String pattern, Object... args) {
		return MessageFormat.format(pattern, args);
	}

	public static void trace(String text, Object... args) {
		log(Level.FINE, text, null, args);
	}

	public static void printInfoText(String text, Object... args) {
		log(Level.INFO, text, null, args);
	}

	public static void warning(String text, Object... args) {
		log(Level.WARNING, text, null, args);
	}

	public static void errorMessage(String text, Object... args) {
		log(Level.SEVERE, text, null, args);
	}

	/**
	 * Logs the error with the stack trace of the first Throwable argument, else with the current stack.
	 * The flag is for showing the error to a user; headless there is nobody to show it to.
	 */
	public static void errorMessageWithStacktrace(boolean showToUser, String text, Object... args) {
		Throwable thrown = new Throwable("stack trace");
		for (Object arg : args) {
			if (arg instanceof Throwable) {
				thrown = (Throwable) arg;
				break;
			}
		}
		log(Level.SEVERE, text, thrown, args);
	}

	public static void logException(String text, Throwable exception, Object... args) {
		log(Level.SEVERE, text, exception, args);
	}

	public static void log(IStatus status) {
		Level level = status.matches(IStatus.ERROR) ? Level.SEVERE : status.matches(IStatus.WARNING) ? Level.WARNING : Level.INFO;
		log(level, status.getMessage(), status.getException());
	}

	public static void printStatusBar(String text) {
		LOGGER.info(text);
	}

	/**
	 * Logs the progress of a task when it is set and, when it is replaced by null, where it ended.
	 */
	public static synchronized void setProgressBarTask(ProgressTask task) {
		ProgressTask logged = (task != null) ? task : progressTask;
		if (logged != null) {
			log(Level.FINE, "progress {0} of {1}..{2}", null, logged.getValue(), logged.getMinimum(), logged.getMaximum());
		}
		progressTask = task;
	}

	public static void dumpThreads() {
		StringBuilder dump = new StringBuilder("thread dump");
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			dump.append("\n\"").append(entry.getKey().getName()).append("\" ").append(entry.getKey().getState());
			for (StackTraceElement element : entry.getValue()) {
				dump.append("\n\tat ").append(element);
			}
		}
		LOGGER.warning(dump.toString());
	}

	private static void log(Level level, String text, Throwable thrown, Object... args) {
		LogRecord record = new LogRecord(level, text);
		record.setLoggerName(LOGGER.getName());
		record.setParameters(args);
		record.setThrown(thrown);
		LOGGER.log(record);
	}
}
