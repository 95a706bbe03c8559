/*
 * Represents a MOF operation with its scope and visibility; its parameters live in the inherited
 * contents list.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Operation;
import javax.jmi.model.ScopeKind;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.VisibilityKind;
import javax.jmi.model.VisibilityKindEnum;

/**
 * Its parameters are its contents.
 */
public class MOFOperationImpl extends MOFNamespaceImpl implements Operation {

	/**
	 * Enum fields are read from XMI by upper-casing the MOF literal, for example
	 * "classifier_level".
	 */
	protected ScopeKindEnum _scope;

	protected VisibilityKindEnum _visibility;

	public MOFOperationImpl(MOFModelPackageImpl r) {
		super(r);
	}

	public ScopeKind getScope() {
		return _scope;
	}

	public VisibilityKind getVisibility() {
		return _visibility;
	}
}
