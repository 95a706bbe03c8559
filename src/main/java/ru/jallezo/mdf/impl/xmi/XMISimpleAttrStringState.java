/*
 * Keeps a string feature's value exactly as it was read, since convert trims nothing and leading
 * or trailing whitespace stays.
 */
package ru.jallezo.mdf.impl.xmi;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

public class XMISimpleAttrStringState extends XMISimpleAttrState {

	public XMISimpleAttrStringState(XMI11ReaderSAX2 reader) {
		super(reader);
	}

	protected Object convert(String value) {
		return value;
	}
}
