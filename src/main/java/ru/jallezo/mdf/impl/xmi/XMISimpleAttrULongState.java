/*
 * Long.valueOf parses signed values only, so text above Long.MAX_VALUE fails with a
 * NumberFormatException.
 */
package ru.jallezo.mdf.impl.xmi;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * Read as XMISimpleAttrLongState reads.
 */
public class XMISimpleAttrULongState extends XMISimpleAttrLongState {

	public XMISimpleAttrULongState(XMI11ReaderSAX2 reader) {
		super(reader);
	}
}
