/*
 * Unchecked exception for a check-out that violates a common parent; the given text becomes its
 * message.
 */
package com.elredor.generalStore.model;

public class GCheckOutViolationOfCommonParentException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public GCheckOutViolationOfCommonParentException(String message, Object violatingObject, Object firstParent, Object secondParent) {
		super(message);
	}
}
