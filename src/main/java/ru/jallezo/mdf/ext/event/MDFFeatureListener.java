package ru.jallezo.mdf.ext.event;

/**
 * Hears about created and removed elements and about changed features.
 */
public interface MDFFeatureListener {

	void propertyChanged(MDFFeatureEvent event);

	void created(MDFFeatureEvent event);

	void removed(MDFFeatureEvent event);
}
