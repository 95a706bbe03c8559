package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Loading the object was refused because the repository is offline.
 */
public class MDFRefusedNoDynamicLoadInOfflineAction extends MDFRefusedActionEvent {

	public MDFRefusedNoDynamicLoadInOfflineAction(MDFObject source) {
		super(source);
	}
}
