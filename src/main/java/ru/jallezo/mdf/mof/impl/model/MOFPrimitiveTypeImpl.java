/*
 * A primitive type is a data type with no state of its own.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.PrimitiveType;

public class MOFPrimitiveTypeImpl extends MOFDataTypeImpl implements PrimitiveType {

	public MOFPrimitiveTypeImpl(MOFModelPackageImpl r) {
		super(r);
	}
}
