package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Access to the object was refused.
 */
public class MDFRefusedObjectAccessAction extends MDFRefusedActionEvent {

	public MDFRefusedObjectAccessAction(MDFObject source) {
		super(source);
	}
}
