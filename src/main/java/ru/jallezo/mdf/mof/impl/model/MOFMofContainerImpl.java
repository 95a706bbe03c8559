/*
 * Holds a MofContainer element's three multi-valued features and its single root class. The
 * getters return the stored objects directly.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;

public class MOFMofContainerImpl extends MOFModelElementImpl implements MofContainer {

	/**
	 * Each list is created with its feature name, and the writer derives feature names by dropping
	 * the field's leading underscore. Field names must therefore stay "_" plus the feature name.
	 */
	protected List _mofContainerOwner = list("mofContainerOwner");

	protected List _containedMofContainers = list("containedMofContainers");

	protected List _mofContainedElement = list("mofContainedElement");

	protected MofClass _mofContainerRoot;

	public MOFMofContainerImpl(MOFModelPackageImpl r) {
		super(r);
	}

	public Collection getMofContainerOwner() {
		return _mofContainerOwner;
	}

	public Collection getContainedMofContainers() {
		return _containedMofContainers;
	}

	public List getMofContainedElement() {
		return _mofContainedElement;
	}

	public MofClass getMofContainerRoot() {
		return _mofContainerRoot;
	}
}
