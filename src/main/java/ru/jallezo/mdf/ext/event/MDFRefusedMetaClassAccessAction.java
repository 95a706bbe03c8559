package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFFeatured;

/**
 * Access to the metaclass was refused.
 */
public class MDFRefusedMetaClassAccessAction extends MDFRefusedActionEvent {

	public MDFRefusedMetaClassAccessAction(MDFFeatured source) {
		super(source);
	}
}
