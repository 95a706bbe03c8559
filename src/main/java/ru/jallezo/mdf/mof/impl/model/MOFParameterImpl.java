/*
 * Represents a MOF parameter: a typed element with a direction and a multiplicity.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.DirectionKind;
import javax.jmi.model.DirectionKindEnum;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Parameter;

public class MOFParameterImpl extends MOFTypedElementImpl implements Parameter {

	protected DirectionKindEnum _direction;

	/**
	 * Stays null until a multiplicity is read or set.
	 */
	protected MultiplicityType _multiplicity;

	public MOFParameterImpl(MOFModelPackageImpl r) {
		super(r);
	}

	public DirectionKind getDirection() {
		return _direction;
	}

	public MultiplicityType getMultiplicity() {
		return _multiplicity;
	}
}
