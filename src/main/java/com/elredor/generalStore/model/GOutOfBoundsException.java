/*
 * Unchecked exception whose message adds the bound, e.g. "full" with 3 gives "full (upper bound 3
 * reached)".
 */
package com.elredor.generalStore.model;

public class GOutOfBoundsException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public GOutOfBoundsException(String message, Object owner, int upperBound) {
		super(message + " (upper bound " + upperBound + " reached)");
	}
}
