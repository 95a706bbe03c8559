/*
 * A MOF class whose mofContainer list and mofContainerOfRoot are derived. They are filled from the
 * mofContainedElement and mofContainerRoot sides through OPPOSITES, and writers and cloning leave
 * them out.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;

public class MOFClassImpl extends MOFClassifierImpl implements MofClass {

	protected boolean _isSingleton;

	protected boolean _isAttribute;

	protected List _mofContainer = list("mofContainer");

	protected MofContainer _mofContainerOfRoot;

	public MOFClassImpl(MOFModelPackageImpl r) {
		super(r);
	}

	public boolean isAttribute() {
		return _isAttribute;
	}

	public List getMofContainer() {
		return _mofContainer;
	}

	public MofContainer getMofContainerOfRoot() {
		return _mofContainerOfRoot;
	}
}
