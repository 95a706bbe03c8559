/*
 * A MOF association whose derived flag and container of excluded elements are plain fields, read
 * and set by feature name through the base class.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Association;
import javax.jmi.model.MofContainer;

public class MOFAssociationImpl extends MOFClassifierImpl implements Association {

	protected boolean _isDerived;

	protected MofContainer _mofContainerOfExcluded;

	public MOFAssociationImpl(MOFModelPackageImpl r) {
		super(r);
	}

	public boolean isDerived() {
		return _isDerived;
	}

	public MofContainer getMofContainerOfExcluded() {
		return _mofContainerOfExcluded;
	}
}
