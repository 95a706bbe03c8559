/*
 * A MOF constant whose value is kept as the string that was read, not converted to its type.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Constant;

public class MOFConstantImpl extends MOFTypedElementImpl implements Constant {

	protected String _value;

	public MOFConstantImpl(MOFModelPackageImpl r) {
		super(r);
	}

	public String getValue() {
		return _value;
	}
}
