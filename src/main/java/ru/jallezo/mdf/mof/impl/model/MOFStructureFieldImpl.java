/*
 * A structure field is a typed element with no state of its own.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.StructureField;

public class MOFStructureFieldImpl extends MOFTypedElementImpl implements StructureField {

	public MOFStructureFieldImpl(MOFModelPackageImpl r) {
		super(r);
	}
}
