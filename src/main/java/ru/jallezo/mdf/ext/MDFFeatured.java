package ru.jallezo.mdf.ext;

import java.util.Map;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.event.MDFFeatureListener;

/**
 * An element whose features are read and written by name and that reports their changes to
 * listeners.
 */
public interface MDFFeatured {

	void mdfSetValue(String name, Object value);

	Object mdfGetValue(String name);

	Class<?> mdfGetFeatureType(String name);

	Class<?> mdfGetFeatureElementType(String name);

	void addMDFFeatureListener(MDFFeatureListener listener);

	void removeMDFFeatureListener(MDFFeatureListener listener);

	Object refGetValue(RefObject feature);

	void refSetValue(RefObject feature, Object value);

	/**
	 * Puts the references of this element into the given map.
	 */
	void mdfGetReferences(Map<?, ?> references);
}
