package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The object had already been deleted.
 */
public class MDFRefusedAlreadyDeletedAction extends MDFRefusedActionEvent {

	public MDFRefusedAlreadyDeletedAction(MDFObject source) {
		super(source);
	}
}
