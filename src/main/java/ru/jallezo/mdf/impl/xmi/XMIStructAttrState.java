package ru.jallezo.mdf.impl.xmi;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * A struct-typed feature written as a sequence of XMI.field elements. Their texts, in order, go
 * to the reader's getStructObject, and the struct is set on the object.
 */
public class XMIStructAttrState extends State {

	private String propName;

	private Class structClass;

	private final List values = new ArrayList();

	private StringBuffer field;

	public XMIStructAttrState(XMI11ReaderSAX2 reader) {
		super(reader);
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

	public void setStructClass(Class structClass) {
		this.structClass = structClass;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (skip++ == 0)
			field = new StringBuffer();
	}

	public void endElement(String uri, String localName, String qName) {
		if (skip == 1)
			values.add(field.toString());
		super.endElement(uri, localName, qName);
	}

	public void characters(char[] ch, int start, int length) {
		if (skip == 1)
			field.append(ch, start, length);
	}

	protected void end() {
		getObject().mdfSetValue(propName, reader.getStructObject(structClass, values));
		super.end();
	}
}
