/*
 * Fixed strings that the generators splice into emitted Java source: collection interface names
 * and the implementation class used for each, expressions for empty collections, class names of
 * runtime proxy and container types, and tag identifiers.
 */
package ru.jallezo.mdf.generator.jmi;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;

public
interface Constants
{
	String BAG = "java.util.Collection";
	String SET = "java.util.Set";
	String LIST = "java.util.List";

	/**
	 * Both bags and lists are created as `ArrayList`. Only sets use a hashed implementation.
	 */
	String ISET = "java.util.HashSet";
	String IBAG = "java.util.ArrayList";
	String ILIST = "java.util.ArrayList";

	String EMPTY_LIST = "java.util.Collections.EMPTY_LIST";
	String EMPTY_SET = "java.util.Collections.EMPTY_SET";
	/**
	 * A bag shares the list's empty constant because `Collections` has no empty bag.
	 */
	String EMPTY_BAG = "java.util.Collections.EMPTY_LIST";

	/**
	 * These names are read from the classes themselves, so they follow any rename or move of those
	 * classes.
	 */
	String ABSTRACT_MDFOBJECT_PROXY = AbstractMDFObjectProxy.class.getCanonicalName();
    String MDFOBJECT_PROXY = MDFObjectProxy.class.getCanonicalName();
	String MDF_NOT_VISIBLE_OBJECT_PROXY = MDFNoReadAccessProxy.class.getCanonicalName();

	String CONTAINER_INSTANCE = MContainerInstance.class.getCanonicalName();
	String CONTAINER_TYPE = MContainerType.class.getCanonicalName();
	String CONTAINER = MContainer.class.getCanonicalName();

	String UNIT_TAG_ID = "unit";
	String UNIT_RELATION_TAG_ID = "unitRelation";
	String NAME_ATTRIBUTE_TAG_ID = "IsNameAttribute";

	String RELATION_INFO_SUFFIX = "_RELATION_INFO";

}
