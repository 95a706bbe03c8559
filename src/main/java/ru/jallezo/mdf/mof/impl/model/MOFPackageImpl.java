/*
 * Represents a MOF package, a generalizable element that keeps a live list of its importers.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.MofPackage;

public class MOFPackageImpl extends MOFGeneralizableElementImpl implements MofPackage {

	/**
	 * The getter returns this list itself, so callers change the stored importers.
	 */
	protected List _importer = list("importer");

	public MOFPackageImpl(MOFModelPackageImpl r) {
		super(r);
	}

	public Collection getImporter() {
		return _importer;
	}
}
