package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A change was refused because the object is read-only.
 */
public class MDFRefusedReadOnlyAction extends MDFRefusedActionEvent {

	public MDFRefusedReadOnlyAction(MDFObject source) {
		super(source);
	}
}
