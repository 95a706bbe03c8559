package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A change was refused because the object is not locked.
 */
public class MDFRefusedMissingLockAction extends MDFRefusedActionEvent {

	public MDFRefusedMissingLockAction(MDFObject source) {
		super(source);
	}
}
