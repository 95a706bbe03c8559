package ru.jallezo.mdf.impl.xmi;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * The state of a feature element whose children are object elements. Each child object becomes a
 * value of the property as soon as its element ends: REF_KIND and OTHER_KIND set it, the
 * collection kinds add it.
 */
public class XMICompositionState extends State {

	private int colKind;

	private String propName;

	public XMICompositionState(XMI11ReaderSAX2 reader) {
		super(reader);
	}

	public void setColKind(int colKind) {
		this.colKind = colKind;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

	public void addValue(Object value) {
		setValue(propName, colKind == XMI11ReaderSAX2.REF_KIND || colKind == XMI11ReaderSAX2.OTHER_KIND, value);
	}
}
