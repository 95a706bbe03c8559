package ru.jallezo.mdf.impl.xmi;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * Gives an Integer for an int feature and a Long otherwise.
 */
public class XMISimpleAttrLongState extends XMISimpleAttrState {

	public XMISimpleAttrLongState(XMI11ReaderSAX2 reader) {
		super(reader);
	}

	protected Object convert(String value) {
		if (isFeatureType(int.class, Integer.class))
			return Integer.valueOf(value.trim());
		return Long.valueOf(value.trim());
	}
}
