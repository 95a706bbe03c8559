/*
 * Marks an illegal model access as a reuse case; the message and protected object handling are
 * inherited.
 */
package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

public class GIllegalReuseException extends GIllegalModelAccessException {

	private static final long serialVersionUID = 6585684784914192208L;

	public GIllegalReuseException(String message, MDFObject protectedObject) {
		super(message, protectedObject);
	}

}
