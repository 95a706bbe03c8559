/*
 * A MofFile behaves as a MOF class with no state of its own.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.MofFile;

public class MOFMofFileImpl extends MOFClassImpl implements MofFile {

	public MOFMofFileImpl(MOFModelPackageImpl r) {
		super(r);
	}
}
