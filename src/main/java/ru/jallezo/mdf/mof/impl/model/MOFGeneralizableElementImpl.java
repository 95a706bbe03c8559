/*
 * A base of elements that take part in generalization. Adding a supertype adds this element to
 * that supertype's subtypes list, and removing it unlinks it again, through linked in the base
 * class.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.VisibilityKind;
import javax.jmi.model.VisibilityKindEnum;

public abstract class MOFGeneralizableElementImpl extends MOFNamespaceImpl implements GeneralizableElement {

	/**
	 * Order matters: MOF.getAttributes walks the supertypes in this order, so their attributes
	 * come first and in this sequence.
	 */
	protected List _supertypes = list("supertypes");

	/**
	 * Derived from supertypes, so writers leave it out and internalCloneRelations does not copy
	 * it.
	 */
	protected List _subtypes = list("subtypes");

	protected boolean _isAbstract;

	protected boolean _isRoot;

	protected boolean _isLeaf;

	protected VisibilityKindEnum _visibility;

	public MOFGeneralizableElementImpl(MOFModelPackageImpl r) {
		super(r);
	}

	public List getSupertypes() {
		return _supertypes;
	}

	public Collection getSubtypes() {
		return _subtypes;
	}

	public boolean isAbstract() {
		return _isAbstract;
	}

	public VisibilityKind getVisibility() {
		return _visibility;
	}
}
