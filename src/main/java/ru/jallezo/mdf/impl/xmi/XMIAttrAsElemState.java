package ru.jallezo.mdf.impl.xmi;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * The state of an attribute whose values are written as object elements; they are read as for a
 * composition.
 */
public class XMIAttrAsElemState extends XMICompositionState {

	public XMIAttrAsElemState(XMI11ReaderSAX2 reader) {
		super(reader);
	}
}
