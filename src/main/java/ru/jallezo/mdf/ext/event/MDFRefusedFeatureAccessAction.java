package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Reading a feature of the object was refused.
 */
public class MDFRefusedFeatureAccessAction extends MDFRefusedActionEvent {

	private final String _featureName;

	public MDFRefusedFeatureAccessAction(MDFObject source, String featureName) {
		super(source);
		_featureName = featureName;
	}
}
