package ru.jallezo.mdf.impl.xmi;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * The state of a reference written as elements. The xmi.idref of each child element is
 * collected; at the end they go, space-separated, to the reader's referenceSetting as one
 * attribute named after the reference, so they are linked after the whole document like
 * references written as attributes.
 */
public class XMIRefAsElemState extends State {

	private String refName;

	private final StringBuffer ids = new StringBuffer();

	public XMIRefAsElemState(XMI11ReaderSAX2 reader) {
		super(reader);
	}

	public void setRefName(String refName) {
		this.refName = refName;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String id = attributes.getValue("", "xmi.idref");
		if (skip == 0 && id != null)
			ids.append(' ').append(id.trim());
		skip++;
	}

	protected void end() {
		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("", refName, refName, "CDATA", ids.toString().trim());
		reader.referenceSetting(getObject(), attrs);
		super.end();
	}
}
