package ru.jallezo.mdf.ext.event;

/**
 * An action the repository refused, with the element it was refused on.
 */
public abstract class MDFRefusedActionEvent {

	private final Object _source;

	protected MDFRefusedActionEvent(Object source) {
		_source = source;
	}
}
