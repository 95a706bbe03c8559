package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A change of the object was refused on account of its metaclass.
 */
public class MDFRefusedMetaClassChangeAction extends MDFRefusedActionEvent {

	public MDFRefusedMetaClassChangeAction(MDFObject source) {
		super(source);
	}
}
