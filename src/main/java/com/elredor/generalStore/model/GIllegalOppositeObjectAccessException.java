package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The opposite object of a change may not be changed (e.g. it is not checked out); the message carries its checkout
 * details as its parent builds them.
 */
public class GIllegalOppositeObjectAccessException extends GIllegalModelAccessException {
	private static final long serialVersionUID = 1L;

	public GIllegalOppositeObjectAccessException(String message, MDFObject oppositeObject) {
		super(message, oppositeObject);
	}
}
