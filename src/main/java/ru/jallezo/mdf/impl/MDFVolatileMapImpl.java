package ru.jallezo.mdf.impl;

import java.util.HashMap;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFVolatileMap;

/**
 * Values of one volatile attribute, keyed by object. The package keeps one map per name (see
 * MDFOutermostPackageImpl.getVolatileAttributeMap).
 */
public class MDFVolatileMapImpl extends HashMap<MDFObject, Object> implements MDFVolatileMap {

	private static final long serialVersionUID = 1L;

	public MDFVolatileMapImpl(MDFOutermostPackageImpl repository, String name) {
	}
}
