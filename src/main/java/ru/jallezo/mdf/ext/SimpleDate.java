package ru.jallezo.mdf.ext;

/**
 * A date value of a metamodel attribute, held as milliseconds since 1970.
 */
public class SimpleDate {

	private final long _time;

	public SimpleDate(long time) {
		_time = time;
	}

	public long getTime() {
		return _time;
	}
}
