/*
 * A MOF association end whose data features are plain fields named after them, so readers set them
 * by MOF name through the base class's mdfSetValue.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.AggregationKind;
import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MultiplicityType;

public class MOFAssociationEndImpl extends MOFTypedElementImpl implements AssociationEnd {

	protected boolean _isNavigable;

	protected AggregationKindEnum _aggregation;

	protected MultiplicityType _multiplicity;

	protected boolean _isChangeable;

	/**
	 * This list is derived: setting a reference's referencedEnd adds that reference here through
	 * OPPOSITES, and writers leave it out.
	 */
	protected List _referent = list("referent");

	public MOFAssociationEndImpl(MOFModelPackageImpl r) {
		super(r);
	}

	public boolean isNavigable() {
		return _isNavigable;
	}

	public AggregationKind getAggregation() {
		return _aggregation;
	}

	public MultiplicityType getMultiplicity() {
		return _multiplicity;
	}

	public boolean isChangeable() {
		return _isChangeable;
	}

	/**
	 * The other end in the contents of the association.
	 */
	public AssociationEnd otherEnd() {
		// Returns the first association end in the container's contents that is not this one. With
		// more than two ends the result depends on content order, and the result is null when
		// there is no other end.
		for (Object o : getContainer().getContents()) {
			if (o instanceof AssociationEnd && o != this) {
				return (AssociationEnd) o;
			}
		}
		return null;
	}
}
