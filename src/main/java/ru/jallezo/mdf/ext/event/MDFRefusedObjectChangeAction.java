package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Changing the object was refused.
 */
public class MDFRefusedObjectChangeAction extends MDFRefusedActionEvent {

	public MDFRefusedObjectChangeAction(MDFObject source) {
		super(source);
	}
}
