/*
 * Runtime exception for incorrect serialization; its constructors pass a message, and optionally a
 * cause, straight to the superclass.
 */
package com.elredor.generalStore.model;

public class MDFIncorrectSerializationException extends
		MDFRuntimeException {
	private static final long serialVersionUID = -1208138490627668226L;

	public MDFIncorrectSerializationException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public MDFIncorrectSerializationException(final String message) {
		super(message);
	}

}
