/*
 * Turns a feature element's trimmed value into a Boolean: "true" in any letter case gives true,
 * and any other text gives false.
 */
package ru.jallezo.mdf.impl.xmi;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

public class XMISimpleAttrBooleanState extends XMISimpleAttrState {

	public XMISimpleAttrBooleanState(XMI11ReaderSAX2 reader) {
		super(reader);
	}

	protected Object convert(String value) {
		return Boolean.valueOf(value.trim());
	}
}
