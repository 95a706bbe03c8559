/*
 * Represents the common state of MOF attributes and references: scope, visibility, multiplicity
 * and changeability.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.MultiplicityType;
import javax.jmi.model.ScopeKind;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.VisibilityKind;
import javax.jmi.model.VisibilityKindEnum;

public abstract class MOFStructuralFeatureImpl extends MOFTypedElementImpl implements StructuralFeature {

	protected ScopeKindEnum _scope;

	protected VisibilityKindEnum _visibility;

	/**
	 * Null until read. The writer emits it as a child element holding four fields, not as an XML
	 * attribute.
	 */
	protected MultiplicityType _multiplicity;

	/**
	 * Defaults to false until set; the writer emits it as an XML attribute.
	 */
	protected boolean _isChangeable;

	public MOFStructuralFeatureImpl(MOFModelPackageImpl r) {
		super(r);
	}

	public ScopeKind getScope() {
		return _scope;
	}

	public VisibilityKind getVisibility() {
		return _visibility;
	}

	public MultiplicityType getMultiplicity() {
		return _multiplicity;
	}

	public boolean isChangeable() {
		return _isChangeable;
	}
}
