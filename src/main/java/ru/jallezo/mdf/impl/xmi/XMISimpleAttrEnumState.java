package ru.jallezo.mdf.impl.xmi;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * An enum feature whose value the reader already resolved from xmi.value.
 */
public class XMISimpleAttrEnumState extends XMISimpleAttrState {

	private Object enumValue;

	public XMISimpleAttrEnumState(XMI11ReaderSAX2 reader) {
		super(reader);
	}

	public void setEnumValue(Object enumValue) {
		this.enumValue = enumValue;
	}

	protected Object convert(String value) {
		return enumValue;
	}
}
