package ru.jallezo.mdf.ext.event;

import java.util.List;

/**
 * A feature listener that can take the events of a flush as a whole: as a list, or only as their
 * count when there are more than it allows.
 */
public interface MDFSummarizableFeatureListener extends MDFFeatureListener {

	int getMaximumAllowedSingleEvents();

	void summarizedEventsOccured(int eventCount);

	boolean supportsProcessingEventLists();

	void eventsOccured(List<MDFFeatureEvent> events);
}
