package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Changing a feature of the object was refused.
 */
public class MDFRefusedFeatureChangeAction extends MDFRefusedActionEvent {

	private final String _featureName;

	public MDFRefusedFeatureChangeAction(MDFObject source, String featureName) {
		super(source);
		_featureName = featureName;
	}
}
