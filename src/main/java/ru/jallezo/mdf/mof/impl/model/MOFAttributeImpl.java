/*
 * A MOF attribute whose flags, initial value and kind are fields named "_" plus their feature, so
 * a reader fills them through mdfSetValue by MOF name.
 */
package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Attribute;
import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;

public class MOFAttributeImpl extends MOFStructuralFeatureImpl implements Attribute {

	protected boolean _isDerived;

	/**
	 * Held as the string that was read; nothing here converts it to the attribute's type.
	 */
	protected String _initialValue;

	protected AttributeKindEnum _attributeKind;

	protected boolean _isVolatile;

	public MOFAttributeImpl(MOFModelPackageImpl r) {
		super(r);
	}

	public boolean isDerived() {
		return _isDerived;
	}

	public String getInitialValue() {
		return _initialValue;
	}

	public AttributeKind getAttributeKind() {
		return _attributeKind;
	}

	public boolean isVolatile() {
		return _isVolatile;
	}
}
