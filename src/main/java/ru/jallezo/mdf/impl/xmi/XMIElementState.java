package ru.jallezo.mdf.impl.xmi;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * The state of an object element. Its feature elements ("Class.feature") go to createStateByName
 * like any child. At its end the object goes to the parent state and this state back to the
 * reader's pool.
 */
public class XMIElementState extends State {

	private MDFObject object;

	public XMIElementState(XMI11ReaderSAX2 reader) {
		super(reader);
	}

	public void bindObject(MDFObject object) {
		this.object = object;
	}

	public MDFObject getObject() {
		return object;
	}

	protected void end() {
		super.end();
		parent.addValue(object);
		object = null;
		reader.insertElementState(this);
	}
}
