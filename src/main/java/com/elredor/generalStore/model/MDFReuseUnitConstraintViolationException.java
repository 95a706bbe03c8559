/*
 * JMI constraint violation tied to a reuse unit: the violating object and message go to the
 * superclass, and the reuse unit and object are also kept in final fields for the getters.
 */
package com.elredor.generalStore.model;

import javax.jmi.reflect.ConstraintViolationException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;

public class MDFReuseUnitConstraintViolationException extends ConstraintViolationException
{
	private final MDFReuseUnit _reuseUnit;
	private final MDFObject _violatingObject;

	public MDFReuseUnitConstraintViolationException(MDFReuseUnit reuseUnit, MDFObject violatingObject, String message)
	{
		super(violatingObject, message);
		_reuseUnit = reuseUnit;
		_violatingObject = violatingObject;
	}

	public MDFReuseUnit getReuseUnit() {
		return _reuseUnit;
	}

	public MDFObject getViolatingObject() {
		return _violatingObject;
	}

}
