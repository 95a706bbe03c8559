/*
 * Unchecked exception built from a message, a cause, or both; with only a cause, Throwable takes
 * the cause's toString as the message.
 */
package com.elredor.generalStore.model;

public class MDFRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MDFRuntimeException(String message) {
		super(message);
	}

	public MDFRuntimeException(Throwable cause) {
		super(cause);
	}

	public MDFRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
