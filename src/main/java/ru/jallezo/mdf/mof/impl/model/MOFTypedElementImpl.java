/*
 * Gives a typed element its classifier type, stored as a reference field.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Classifier;
import javax.jmi.model.TypedElement;

public abstract class MOFTypedElementImpl extends MOFModelElementImpl implements TypedElement {

	/**
	 * Written as a reference attribute holding the classifier's id.
	 */
	protected Classifier _type;

	public MOFTypedElementImpl(MOFModelPackageImpl r) {
		super(r);
	}

	public Classifier getType() {
		return _type;
	}
}
