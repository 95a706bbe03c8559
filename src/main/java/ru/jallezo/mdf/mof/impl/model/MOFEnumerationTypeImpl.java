/*
 * An enumeration type whose labels are data values: their element type is String, cloning with
 * attributes copies them, and they are never linked back.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.EnumerationType;

public class MOFEnumerationTypeImpl extends MOFDataTypeImpl implements EnumerationType {

	protected List _labels = list("labels");

	public MOFEnumerationTypeImpl(MOFModelPackageImpl r) {
		super(r);
	}

	public List getLabels() {
		return _labels;
	}
}
