package ru.jallezo.mdf.impl.xmi;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * An enum feature whose literal is the element's text.
 */
public class XMIAttrEnumAsElemState extends XMISimpleAttrState {

	private Class enumClass;

	public XMIAttrEnumAsElemState(XMI11ReaderSAX2 reader) {
		super(reader);
	}

	public void setEnumClass(Class enumClass) {
		this.enumClass = enumClass;
	}

	protected Object convert(String value) {
		return reader.getEnumValue(enumClass, value.trim());
	}
}
