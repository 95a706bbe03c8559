/*
 * A structure type is a data type with no state of its own.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.StructureType;

public class MOFStructureTypeImpl extends MOFDataTypeImpl implements StructureType {

	public MOFStructureTypeImpl(MOFModelPackageImpl r) {
		super(r);
	}
}
