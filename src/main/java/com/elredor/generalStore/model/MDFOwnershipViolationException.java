/*
 * Ownership violation naming the violating object and its two parents; all four arguments go
 * unchanged to the common-parent checkout violation superclass.
 */
package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

public class MDFOwnershipViolationException extends GCheckOutViolationOfCommonParentException
{
	private static final long serialVersionUID = -8533755382008292681L;

	public MDFOwnershipViolationException(String message, MDFObject violatingObject, MDFObject firstParent, MDFObject secondParent)
	{
		super(message, violatingObject, firstParent, secondParent);
	}
}
