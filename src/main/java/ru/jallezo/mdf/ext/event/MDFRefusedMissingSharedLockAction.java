package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A change was refused because the object has no shared lock.
 */
public class MDFRefusedMissingSharedLockAction extends MDFRefusedActionEvent {

	public MDFRefusedMissingSharedLockAction(MDFObject source) {
		super(source);
	}
}
