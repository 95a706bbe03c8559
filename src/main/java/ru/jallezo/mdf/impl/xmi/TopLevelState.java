package ru.jallezo.mdf.impl.xmi;

import org.xml.sax.Attributes;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * The state at document level. Inside the XMI root only the elements in XMI.content are read;
 * the header and any other part are skipped.
 */
public class TopLevelState extends State {

	private boolean inContent;

	public TopLevelState(XMI11ReaderSAX2 reader) {
		super(reader);
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (inContent)
			super.startElement(uri, localName, qName, attributes);
		else if (skip == 0 && "XMI.content".equals(localName))
			inContent = true;
		else if (skip > 0 || !"XMI".equals(localName))
			skip++;
	}

	public void endElement(String uri, String localName, String qName) {
		if (skip > 0)
			skip--;
		else
			inContent = false;
	}
}
