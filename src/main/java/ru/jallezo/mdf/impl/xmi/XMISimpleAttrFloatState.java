package ru.jallezo.mdf.impl.xmi;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * Serves float and double features alike: gives a Float for a float feature and a Double
 * otherwise.
 */
public class XMISimpleAttrFloatState extends XMISimpleAttrState {

	public XMISimpleAttrFloatState(XMI11ReaderSAX2 reader) {
		super(reader);
	}

	protected Object convert(String value) {
		if (isFeatureType(float.class, Float.class))
			return Float.valueOf(value.trim());
		return Double.valueOf(value.trim());
	}
}
