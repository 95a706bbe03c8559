/*
 * A data type with no features beyond those of a classifier.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.DataType;

public class MOFDataTypeImpl extends MOFClassifierImpl implements DataType {

	public MOFDataTypeImpl(MOFModelPackageImpl r) {
		super(r);
	}
}
