package ru.jallezo.mdf.generator;

import vellavex.utilities.Pair;

import java.text.MessageFormat;
import java.util.List;

/**
 * A failure while generating. The generator reports it, it does not write the model silently.
 */
public class GGenException extends Exception {

	public GGenException(String message) {
		super(message);
	}

	public GGenException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Each collected error (a MessageFormat pattern and its arguments) becomes one line of the
	 * message.
	 */
	public GGenException(String message, List<Pair<String, Object[]>> errors) {
		super(message + format(errors));
	}

	private static String format(List<Pair<String, Object[]>> errors) {
		StringBuilder sb = new StringBuilder();
		for (Pair<String, Object[]> error : errors) {
			sb.append('\n').append(MessageFormat.format(error.getValue1(), error.getValue2()));
		}
		return sb.toString();
	}
}
