/*
 * Unchecked exception for access to a protected model object, carrying the given message.
 */
package com.elredor.generalStore.model;

public class GUnauthorizedModelAccessException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public GUnauthorizedModelAccessException(String message, Object protectedObject) {
		super(message);
	}
}
