package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFClass;

/**
 * Creating an instance of the class was refused.
 */
public class MDFRefusedCreationAccessAction extends MDFRefusedActionEvent {

	public MDFRefusedCreationAccessAction(MDFClass source) {
		super(source);
	}
}
