package ru.jallezo.mdf.impl.xmi;

import java.util.Collection;

import org.xml.sax.Attributes;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * A state of XMI11ReaderSAX2, current from the start tag of its element to its end tag. A child
 * element goes to the reader's createStateByName, which makes the next state current through one
 * of the reader's create*State methods; those call push on the state that was current. An element
 * for which no state is made is skipped with everything inside it. At its own end tag a state
 * hands the reader back to its parent.
 */
public class State {

	protected final XMI11ReaderSAX2 reader;

	protected State parent;

	/**
	 * Depth inside elements being skipped.
	 */
	protected int skip;

	public State(XMI11ReaderSAX2 reader) {
		this.reader = reader;
	}

	public void push(State child) {
		child.parent = this;
	}

	/**
	 * The prefix of the qualified name is the package name, the local name the class name; a
	 * feature element keeps its "Class.feature" form.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (skip > 0) {
			skip++;
			return;
		}
		int i = qName.indexOf(':');
		try {
			reader.createStateByName(i < 0 ? "" : qName.substring(0, i), localName, attributes);
		} finally {
			if (reader.getState() == this)
				skip++;
		}
	}

	public void endElement(String uri, String localName, String qName) {
		if (skip > 0)
			skip--;
		else
			end();
	}

	public void characters(char[] ch, int start, int length) {
	}

	protected void end() {
		reader.setState(parent);
	}

	/**
	 * Takes the object of a child element that has ended. Only states of features holding
	 * objects keep it.
	 */
	public void addValue(Object value) {
	}

	/**
	 * The object whose element this state is in.
	 */
	public MDFObject getObject() {
		return parent == null ? null : parent.getObject();
	}

	/**
	 * A single-valued feature is set; a value of a multi-valued one is added to its collection.
	 */
	protected void setValue(String name, boolean isSingle, Object value) {
		MDFObject object = getObject();
		if (isSingle)
			object.mdfSetValue(name, value);
		else
			((Collection) object.mdfGetValue(name)).add(value);
	}
}
