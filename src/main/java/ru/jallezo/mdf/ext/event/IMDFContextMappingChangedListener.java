package ru.jallezo.mdf.ext.event;

/**
 * Hears about added and removed replacements of context uuids.
 */
public interface IMDFContextMappingChangedListener {

	void contextMappingChanged(MDFContextMappingEvent event);
}
