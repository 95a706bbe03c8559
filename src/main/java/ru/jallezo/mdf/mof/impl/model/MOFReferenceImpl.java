/*
 * Represents a MOF reference: a structural feature tied to an association end.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Reference;

public class MOFReferenceImpl extends MOFStructuralFeatureImpl implements Reference {

	protected AssociationEnd _referencedEnd;

	/**
	 * Has no getter here, but the writer still finds it through the field name "exposedEnd".
	 */
	protected AssociationEnd _exposedEnd;

	public MOFReferenceImpl(MOFModelPackageImpl r) {
		super(r);
	}

	public AssociationEnd getReferencedEnd() {
		return _referencedEnd;
	}
}
