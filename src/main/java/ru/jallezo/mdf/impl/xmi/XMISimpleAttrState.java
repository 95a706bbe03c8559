package ru.jallezo.mdf.impl.xmi;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFFeaturedImpl;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * The state of a feature element holding one data value, given by its xmi.value attribute or else
 * by its text. At the end the converted value is set on the object, or added to the feature's
 * collection when the feature is not single-valued.
 */
public abstract class XMISimpleAttrState extends State {

	protected boolean isSingle = true;

	protected String attrName;

	private String xmiValue;

	private final StringBuffer text = new StringBuffer();

	public XMISimpleAttrState(XMI11ReaderSAX2 reader) {
		super(reader);
	}

	public void setIsSingle(boolean isSingle) {
		this.isSingle = isSingle;
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}

	public void setXmiValue(String xmiValue) {
		this.xmiValue = xmiValue;
	}

	public void characters(char[] ch, int start, int length) {
		if (skip == 0)
			text.append(ch, start, length);
	}

	protected void end() {
		setValue(attrName, isSingle, convert(xmiValue != null ? xmiValue : text.toString()));
		super.end();
	}

	protected abstract Object convert(String value);

	/**
	 * Whether the feature's Java type, or its element type when it is multi-valued, is the given
	 * primitive type or its box.
	 */
	protected boolean isFeatureType(Class primitive, Class boxed) {
		MDFObject object = getObject();
		Class type = isSingle ? object.mdfGetFeatureType(attrName) : ((MDFFeaturedImpl) object).mdfGetFeatureElementType(attrName);
		return type == primitive || type == boxed;
	}
}
