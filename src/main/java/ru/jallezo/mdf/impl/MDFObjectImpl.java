/*
 * Gives each generated model object its identity, its place in the model and its lifecycle in the
 * repository it was created in. The UUID and xmi id are kept in step with the repository's lookup
 * maps, the composite link with the repository's list of roots, and the container link with the
 * container's members, each through a setter that does that bookkeeping. Changes are handed to the
 * repository's model change visitors, to the container type for syncing other instances, and to
 * event listeners. Deletion, cloning through one shared CloneEnvironment and binary serialization
 * handle the base state here; the feature data is left to abstract and hook methods.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerImpl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFCreateChange;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.core.mm.container.ModelChangeVisitor;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GCheckOutViolationOfCommonParentException;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.model.GIllegalReuseException;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import almeRel.CheckoutStatusObject;
import almeRel.FlagsHelper;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;

/**
 * Base of the model objects the generator writes. It holds identity (UUID, xmi id), containment,
 * the container, check-out flags and rights, and the parts of deletion, cloning and serialization
 * that do not depend on the features of a class.
 */
public abstract class MDFObjectImpl extends MDFFeaturedImpl implements MDFObject, CheckoutStatusObject {

	/**
	 * List methods the generated code enlists for undoing list changes.
	 */
	protected static final Method _addMethod = mdfGetMethod1(Collection.class, "add", Object.class);
	/**
	 * These are looked up once, when the class is loaded. Collection.remove(Object) and
	 * List.remove(int) are told apart only by their parameter types, so each lookup must pass the
	 * exact primitive or Object class.
	 */
	protected static final Method _removeMethod = mdfGetMethod1(Collection.class, "remove", Object.class);
	protected static final Method _addAtMethod = mdfGetMethod1(List.class, "add", int.class, Object.class);
	protected static final Method _removeAtMethod = mdfGetMethod1(List.class, "remove", int.class);
	protected static final Method _setAtMethod = mdfGetMethod1(List.class, "set", int.class, Object.class);

	/**
	 * This is null while the object is in no container. It should change only through
	 * mdfSwitchToMDFContainer, which also updates the container's member set and the UUID.
	 * needContainerSync, sync and logChange all read it.
	 */
	protected MContainer<?> _mdfContainer;

	protected MDFClass _metaClass;

	/**
	 * This is the key under which the repository lists the object. Any change must go through
	 * mdfInternalSetUUID, or the UUID map would still hold the object under its old value.
	 */
	private String _uuid;

	/**
	 * This may stay null. It is listed in the repository's xmi id map only while it is non-null,
	 * and mdfGenXmiId fills it on first use.
	 */
	private String _xmiId;

	/**
	 * A new object starts checked out and newest. setFlag changes these bits with undo and
	 * notification; readArtifact replaces the whole int without either.
	 */
	private int _flags = CHECKED_OUT | NEWEST_REVISION;

	/**
	 * This is set at the very end of deletion. Afterwards checkExists throws, mdfGenXmiId stops
	 * creating ids, and mdfSetElementContainer no longer makes the object a root.
	 */
	private boolean _removed;

	/**
	 * The object holding this one in a composite feature, and the name of that feature.
	 */
	private MDFFeatured _elementContainer;

	/**
	 * This holds the role name exactly as the composite passed it, possibly qualified with dots;
	 * refGetAllChildrenRoleNames strips everything up to the last dot. writeRelations stores null
	 * as "", so an object read back holds "" instead of null.
	 */
	private String _elementContainerAttribute;

	/**
	 * A new object with a new UUID; it starts as a root of its repository.
	 */
	public MDFObjectImpl(MDFOutermostPackageImpl r) {
		// The superclass constructor runs first and sets up repository, which the following steps
		// use.
		super(r);
		// The UUID has to exist before enlisting, because the repository map is filled using this
		// object's UUID.
		_uuid = UUIDFactory.createUUID();
		repository.enlistElementWithUUID(this);
		// A new object has no composite yet, so it counts as a root. mdfSetElementContainer takes
		// it off the root list once a composite links it.
		repository.addRoot(this);
		// The create change is built only when visitors are registered. logChange passes
		// _mdfContainer as the node, which is still null here, because container creation in a
		// subclass runs after this constructor.
		if (mdfNeedChangeLog()) {
			MDFCreateChange<Object> change = new MDFCreateChange<Object>();
			change._source = this;
			logChange(change);
		}
		// Unlike the read-back constructor, this one announces the new object with an event when
		// listeners need one.
		if (needEvent()) {
			fireEvent(new MDFFeatureEvent(this, null, 1, null, null));
		}
	}

	/**
	 * An object that already has its identity, e.g. one that is read back.
	 */
	protected MDFObjectImpl(MDFOutermostPackageImpl r, String uuid, String xmiId) {
		// Objects built here log no create change and fire no event. They are enlisted under the
		// identity they were given and start as roots until readRelations or a link sets their
		// composite.
		super(r);
		_uuid = uuid;
		_xmiId = xmiId;
		repository.enlistElementWithUUID(this);
		// A null xmi id stays out of the xmi map; mdfGenXmiId can assign one later.
		if (xmiId != null) {
			repository.enlistElementWithXmiId(this);
		}
		repository.addRoot(this);
	}

	protected MDFObjectImpl(MDFOutermostPackageImpl r, MContainerType<?> containerType, boolean createContainer, String contextUUID) {
		// Chaining to the public constructor first gives the object its UUID, root entry and
		// create change before the container hook runs. The hook is overridable and runs inside
		// the constructor, so by Java rules the field initializers of a subclass have not run yet
		// when it is called.
		this(r);
		handleMDFContainerCreation(r, containerType, createContainer, contextUUID);
	}

	@Deprecated
	protected MDFObjectImpl(MDFOutermostPackageImpl r, MContainerType<?> containerType, boolean createContainer, boolean loadSystemAttributes) {
		// This forwards with no context UUID, so it behaves like the four-argument constructor
		// given null.
		this(r, containerType, createContainer, (String) null);
	}

	/**
	 * Called by the constructor; container roots override it to create their container. Other
	 * classes get their container when they are linked.
	 */
	protected void handleMDFContainerCreation(MDFOutermostPackageImpl r, MContainerType<?> containerType, boolean createContainer, String contextUUID) {
	}

	/**
	 * The lookups run in static field initializers, where checked exceptions can't be thrown. A
	 * missing method therefore surfaces as an IllegalStateException, which the JVM wraps in an
	 * ExceptionInInitializerError, and the class fails to load.
	 */
	protected static Method mdfGetMethod1(Class<?> owner, String name, Class<?>... parameterTypes) {
		try {
			return owner.getMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- identity

	public String getUUID() {
		return mdfGetUUID();
	}

	@Override
	public String mdfGetUUID() {
		return _uuid;
	}

	@Override
	public void mdfSetUUID(String uuid) {
		mdfInternalSetUUID(uuid);
	}

	public void setUUID(String uuid) {
		mdfInternalSetUUID(uuid);
	}

	/**
	 * Sets the UUID, keeps the repository's UUID map up to date and logs the change.
	 */
	public void mdfInternalSetUUID(String uuid) {
		// equalsSafely treats two nulls as equal, so setting the same value again, null included,
		// returns early and logs nothing.
		String old = _uuid;
		if (ObjectUtils.equalsSafely(old, uuid)) {
			return;
		}
		// Delisting runs while _uuid still holds the old value and enlisting runs after the new
		// one is stored, so each call sees the value the object has at that moment. The first
		// value set on an object without a UUID has nothing to delist.
		if (old != null) {
			repository.delistElementWithUUID(this);
		}
		_uuid = uuid;
		repository.enlistElementWithUUID(this);
		// The old and new value are logged as an attribute change under the UUID attribute name
		// and kind.
		if (mdfNeedChangeLog()) {
			mdfChangeLogAttributeChange(this, __UUID, AttributeKindEnum.UUID_ATTRIBUTE, old, uuid);
		}
	}

	public String mdfGetTypeUUID() {
		// This and the three getters below parse the composed UUID on each call and yield null
		// while the object has no UUID. checkForReuseInHierarchy compares the type part to detect
		// reuses of one element.
		return _uuid == null ? null : ComposedUUIDParser.extractObjectUUID(_uuid);
	}

	public String mdfGetVersionID() {
		return _uuid == null ? null : ComposedUUIDParser.parseComposedUUID(_uuid).getVersionID();
	}

	public String mdfGetRevision() {
		return _uuid == null ? null : ComposedUUIDParser.parseComposedUUID(_uuid).getRevision();
	}

	public String mdfGetBranch() {
		return _uuid == null ? null : ComposedUUIDParser.extractBranchUUID(_uuid);
	}

	public void mdfChangeContextUUID(String contextUUID) {
		// The UUID is parsed, one part is replaced, and the result is written back through
		// mdfInternalSetUUID, so the repository map and the change log follow. The next method
		// does the same for the local reuse sequence.
		ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(_uuid);
		uuid.setContextUUID(contextUUID);
		mdfInternalSetUUID(uuid.toString());
	}

	public void mdfChangeLocalReuseSequence(int localReuseSequence) {
		ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(_uuid);
		uuid.setLocalReuseSequence(localReuseSequence);
		mdfInternalSetUUID(uuid.toString());
	}

	/**
	 * Composes the UUID anew from the container the object is in.
	 */
	public void mdfUpdateUUIDForContainer() {
		if (_mdfContainer != null) {
			// The new UUID is built from the container, whether this object is its root, and the
			// object's current type part. Without a container nothing changes;
			// mdfSwitchToMDFContainer calls this after each switch to a non-null container.
			mdfInternalSetUUID(MDFObjectUtil.composeUUID(_mdfContainer, mdfIsMDFContainerRoot(), mdfGetTypeUUID()));
		}
	}

	/**
	 * The xmi id; an object without one gets a new one from its repository.
	 */
	@Override
	public String mdfGenXmiId() {
		// Ids are made lazily. A removed object gets none, so deletion can't put it back into the
		// xmi map.
		if (_xmiId == null && !_removed) {
			mdfInternalSetXmiId(repository.generateXmiId());
		}
		return _xmiId;
	}

	/**
	 * The xmi id as it is, without generating one.
	 */
	public String getXMIID() {
		// Unlike mdfGenXmiId, this may return null. getPrimaryKey below returns the same field and
		// doesn't generate one either.
		return _xmiId;
	}

	public String mdfGetXMIID() {
		return getXMIID();
	}

	@Override
	public void mdfSetXmiId(String xmiId) {
		mdfInternalSetXmiId(xmiId);
	}

	public void setXMIID(String xmiId) {
		mdfInternalSetXmiId(xmiId);
	}

	/**
	 * This mirrors mdfInternalSetUUID, except that a null id is never enlisted, so clearing the id
	 * just takes the object out of the xmi map.
	 */
	public void mdfInternalSetXmiId(String xmiId) {
		String old = _xmiId;
		if (ObjectUtils.equalsSafely(old, xmiId)) {
			return;
		}
		if (old != null) {
			repository.delistElementWithXmiId(this);
		}
		_xmiId = xmiId;
		if (xmiId != null) {
			repository.enlistElementWithXmiId(this);
		}
		if (mdfNeedChangeLog()) {
			mdfChangeLogAttributeChange(this, XMIID, AttributeKindEnum.XMIID_ATTRIBUTE, old, xmiId);
		}
	}

	public Object getPrimaryKey() {
		return _xmiId;
	}

	public MDFClass mdfGetClass() {
		return (MDFClass) refGetClass();
	}

	public RefObject refMetaObject() {
		return refGetClass().refMetaObject();
	}

	/**
	 * The package holding the class proxy of this object.
	 */
	public RefPackage refImmediatePackage() {
		// The class proxy is cast to MDFBaseObject to reach its package. A class proxy of another
		// type would throw ClassCastException here.
		return ((MDFBaseObject) refGetClass()).refImmediatePackage();
	}

	/**
	 * The simple name of the metaclass.
	 */
	public String refGetType() {
		// The type name comes from the generated interface class, not from the metamodel.
		// mdfSetContextFreezingPoint uses it in its message.
		return mdfGetInterfaceClass().getSimpleName();
	}

	public String getObjectClass() {
		return refGetType();
	}

	public String mdfGetName() {
		// The base names no name attribute, so this returns null and refGetElementName turns it
		// into "". A subclass that names a feature gets that feature's value as a string.
		return stringValueOf(mdfGetFeatureOfNameAttribute());
	}

	public String refGetElementName() {
		String name = mdfGetName();
		return name == null ? "" : name;
	}

	public String mdfGetFeatureOfNameAttribute() {
		return null;
	}

	public String mdfGetContextName() {
		// Unlike mdfGetName, this never returns null; a missing attribute or value gives "".
		String name = stringValueOf(mdfGetFeatureOfContextNameAttribute());
		return name == null ? "" : name;
	}

	public String mdfGetFeatureOfContextNameAttribute() {
		return null;
	}

	private String stringValueOf(String feature) {
		// When no feature is named, the value lookup is skipped altogether.
		Object value = feature == null ? null : mdfGetValue(feature);
		return value == null ? null : value.toString();
	}

	public String getGlobalWorkingDirectory() {
		return volatileValue(MDFOutermostPackageImpl.GLOBAL_WORKING_DIRECTORY_MAP);
	}

	public String getNameUniquenessSuffix() {
		return volatileValue(MDFOutermostPackageImpl.NAME_UNIQUENESS_SUFFIX_MAP);
	}

	private String volatileValue(String map) {
		// The map is looked up by its name, and this object is the key into it. A missing map or a
		// missing entry both give null; any other value is turned into a string.
		MDFVolatileMap volatileMap = repository.checkVolatileAttributeMap(map);
		Object value = volatileMap == null ? null : volatileMap.get(this);
		return value == null ? null : value.toString();
	}

	// ---------------------------------------------------------------- features

	public Object refGetValue(String featureName) {
		return mdfGetValue(featureName);
	}

	/**
	 * The names of the attributes, without the qualification mdfGetAttributes gives them.
	 */
	public Collection<String> refGetAllAttributesNames() {
		// The attributes are filled in as qualified names, and each is cut after its last dot:
		// "pkg.Class.name" becomes "name". The result is a list, so two qualified names ending in
		// the same segment appear twice.
		Map<String, String> attributes = new HashMap<String, String>();
		mdfGetAttributes(attributes);
		List<String> names = new ArrayList<String>();
		for (String name : attributes.keySet()) {
			names.add(name.substring(name.lastIndexOf('.') + 1));
		}
		return names;
	}

	public Object refGetAttributeValue(String attributeName) {
		// A name without a dot stays whole, since lastIndexOf gives -1 and substring(0) returns
		// the full string.
		return mdfGetValue(attributeName.substring(attributeName.lastIndexOf('.') + 1));
	}

	/**
	 * Collects the attribute values as strings by fully qualified name; the base has no attributes.
	 */
	public void mdfGetAttributes(Map<String, String> attributes) {
	}

	public AttributeKind mdfGetAttributeKind(String attributeName) {
		// In the base only the two system attributes have a kind; any other name gives null.
		if (__UUID.equals(attributeName)) {
			return AttributeKindEnum.UUID_ATTRIBUTE;
		}
		if (XMIID.equals(attributeName)) {
			return AttributeKindEnum.XMIID_ATTRIBUTE;
		}
		return null;
	}

	public String mdfGetUnit(String attributeName) {
		return null;
	}

	public boolean mdfHasUnit(String attributeName) {
		return false;
	}

	public boolean mdfIsAutoValueFeature(String feature) {
		return false;
	}

	/**
	 * Takes over the data of the replaced object; the base part holds no feature data.
	 */
	public void mdfReplaceData(MDFObject source, Class base) {
	}

	protected String getStringValue(Object value) {
		// Both date types are formatted by MDFObjectUtil, other values by toString, and null stays
		// null.
		if (value instanceof Date) {
			return MDFObjectUtil.convertToString((Date) value);
		}
		if (value instanceof SimpleDate) {
			return MDFObjectUtil.convertToString((SimpleDate) value);
		}
		return value == null ? null : value.toString();
	}

	protected boolean equalsSafely(Object o1, Object o2) {
		return ObjectUtils.equalsSafely(o1, o2);
	}

	/**
	 * Replaces the content of a multi-valued feature.
	 */
	protected void collectionSetting(Collection target, Collection values) {
		// The copy has to be made before clearing, because values may be target itself or a view
		// of it. Called with the same list twice, clearing first would leave it empty; with the
		// copy, it keeps its elements.
		List copy = new ArrayList(values);
		target.clear();
		target.addAll(copy);
	}

	/**
	 * Dates are kept in five bytes: the seconds since 1970, big endian; all zero is no date.
	 */
	protected Date getDateFromByte(byte b0, byte b1, byte b2, byte b3, byte b4) {
		// Each step shifts in one more byte, and the mask reads it as unsigned. For example, bytes
		// {0,0,0,1,2} give (1 << 8) | 2 = 258 seconds, that is 258000 ms, and a byte of -1 counts
		// as 255. Five bytes hold up to 2^40 - 1 seconds.
		long seconds = 0;
		for (byte b : new byte[] { b0, b1, b2, b3, b4 }) {
			seconds = (seconds << 8) | (b & 0xFF);
		}
		return seconds == 0 ? null : new Date(seconds * 1000);
	}

	protected byte[] getByteFromDate(Date date) {
		byte[] bytes = new byte[5];
		// Milliseconds are cut off by the division, and null is stored as all zero, the same as no
		// date. The loop writes the low byte last: 258 seconds gives bytes[4] = 2, bytes[3] = 1
		// and zeros before them.
		long seconds = date == null ? 0 : date.getTime() / 1000;
		for (int i = 4; i >= 0; i--) {
			bytes[i] = (byte) seconds;
			seconds >>= 8;
		}
		return bytes;
	}

	protected boolean compareDateWithByteDate(Date date, byte b0, byte b1, byte b2, byte b3, byte b4) {
		// The date goes through the same encoding before the bytes are compared. Two dates that
		// differ only in milliseconds within one second therefore compare equal, and null matches
		// all-zero bytes.
		byte[] bytes = getByteFromDate(date);
		return bytes[0] == b0 && bytes[1] == b1 && bytes[2] == b2 && bytes[3] == b3 && bytes[4] == b4;
	}

	/**
	 * The object of the class the linkedWith tag names ("Class.attribute") whose attribute has
	 * the given value.
	 */
	protected MDFObject mdfGetLinkedValue(String linkedWith, Object value) {
		// The split happens at the last dot, so "a.b.C.attr" gives class "a.b.C" and attribute
		// "attr". A tag without a dot makes substring(0, -1) throw
		// StringIndexOutOfBoundsException.
		int dot = linkedWith.lastIndexOf('.');
		return repository.getLinkedValue(linkedWith.substring(0, dot), linkedWith.substring(dot + 1), value);
	}

	/**
	 * A type-of target an object that is not checked out loses must be restored within the
	 * operation.
	 */
	protected void evaluateChangeOfType(Object newType, Object oldType) {
		// Only an object that is not checked out registers the type it lost. The new type is
		// unregistered in every case, so setting the old type back within the same operation
		// clears its registration.
		if (oldType instanceof MDFObject && !isCheckedout()) {
			repository.registerLostTypeForInstance(this, (MDFObject) oldType);
		}
		if (newType instanceof MDFObject) {
			repository.unregisterLostTypeForInstance(this, (MDFObject) newType);
		}
	}

	protected void mdfSetAutoValueCreation(String attributeName, String tagValue) {
		// The current time in milliseconds is converted by valueOfType to the attribute's declared
		// type. The last-modification variant below computes its value the same way.
		mdfSetValue(attributeName, valueOfType(mdfGetFeatureType(attributeName), System.currentTimeMillis()));
	}

	protected void mdfSetAutoValueLastModification(String attributeName, String tagValue) {
		mdfSetValue(attributeName, valueOfType(mdfGetFeatureType(attributeName), System.currentTimeMillis()));
	}

	protected void mdfSetAutoValueID(String attributeName, String tagValue) {
		// Each call takes the repository's next free number and advances it, so the number is used
		// once.
		mdfSetValue(attributeName, valueOfType(mdfGetFeatureType(attributeName), repository.getAndIncrementNextFreeNumericID()));
	}

	/**
	 * A numeric id set from outside keeps the repository's next free id above it.
	 */
	protected void mdfAutoValueIdChanged(String attributeName, Object value) {
		if (value instanceof Number) {
			// A value of 41 asks the repository to keep its next free id at 42 or above. Values
			// that are not numbers leave the counter alone.
			repository.updateNextFreeNumericID(((Number) value).longValue() + 1);
		}
	}

	/**
	 * Date and SimpleDate get the milliseconds, String gets the decimal digits, and int or Integer
	 * gets a narrowing cast. For example, 5000000000 becomes 705032704. Every other type,
	 * including long, gets a Long.
	 */
	private static Object valueOfType(Class<?> type, long value) {
		if (Date.class.equals(type)) {
			return new Date(value);
		}
		if (SimpleDate.class.equals(type)) {
			return new SimpleDate(value);
		}
		if (String.class.equals(type)) {
			return String.valueOf(value);
		}
		if (Integer.class.equals(type) || int.class.equals(type)) {
			return Integer.valueOf((int) value);
		}
		return Long.valueOf(value);
	}

	/**
	 * A copy of a rich text of another repository, stored in this one.
	 */
	protected MDFRichText importMDFRichText(MDFRichText richText) {
		// Plain text and identity are copied into a new rich text bound to this object's package
		// before the contents are stored. The second argument tells the rich text content (false)
		// from the HTML preview (true).
		MDFRichText copy = new MDFRichText(richText.getPlainText(), richText.getUUID(), richText.getFileId(), richText.getCheckSum());
		copy.setOutermostPackage(mdfGetOutermostPackage());
		copy.storeContents(richText.getRichTextContent(), false);
		copy.storeContents(richText.getHTMLPreviewContent(), true);
		return copy;
	}

	// ---------------------------------------------------------------- containment

	public MDFObject refImmediateComposite() {
		// A composite that is an MDFFeatured but not an MDFObject is still kept in the field, yet
		// this returns null for it.
		return _elementContainer instanceof MDFObject ? (MDFObject) _elementContainer : null;
	}

	public String mdfGetImmediateCompositeAttribute() {
		return _elementContainerAttribute;
	}

	/**
	 * Called when this object is put into or taken out of a composite feature. An object without
	 * a composite is a root of its repository.
	 */
	public void mdfSetElementContainer(MDFFeatured container, String attribute) {
		// The root list changes only when the composite goes from none to some or back. Moving
		// straight from one composite to another leaves it alone, and a removed object is not
		// added back. containerChanged runs on every call, even one that changes nothing.
		if (_elementContainer == null && container != null) {
			repository.removeRoot(this);
		} else if (_elementContainer != null && container == null && !_removed) {
			repository.addRoot(this);
		}
		_elementContainer = container;
		_elementContainerAttribute = attribute;
		repository.containerChanged(this);
	}

	/**
	 * The base returns a new empty set on each call, so callers may change it freely.
	 */
	public Set<MDFObject> mdfGetElementContents() {
		return new HashSet<MDFObject>();
	}

	public Set<MDFObject> mdfGetLoadedElementContents() {
		return new HashSet<MDFObject>();
	}

	/**
	 * The children without loading them; may hold proxies.
	 */
	public Set mdfGetInternalElementContents() {
		return new HashSet();
	}

	public boolean mdfContainsInvisbleElementContents() {
		return false;
	}

	protected void mdfInternalAddLoadedArtifact(Object value, Set<MDFObject> result) {
		if (value instanceof MDFObject) {
			result.add((MDFObject) value);
		}
	}

	protected void mdfInternalAddLoadedArtifactList(Collection<?> values, Set<MDFObject> result) {
		if (values != null) {
			// The elements of an MDFListImpl are read through internalGetList, and only values
			// that are already MDFObjects are collected; proxies and other values are skipped. A
			// null collection adds nothing.
			for (Object value : values instanceof MDFListImpl ? ((MDFListImpl) values).internalGetList() : values) {
				mdfInternalAddLoadedArtifact(value, result);
			}
		}
	}

	/**
	 * The feature is compared with the composite attribute exactly as each child stores it, so a
	 * qualified and an unqualified name do not match. A null feature throws NullPointerException
	 * once there is a child.
	 */
	public boolean mdfHasChildren(String feature) {
		for (Object child : mdfGetInternalElementContents()) {
			if (child instanceof MDFObject && feature.equals(((MDFObject) child).mdfGetImmediateCompositeAttribute())) {
				return true;
			}
		}
		return false;
	}

	public boolean mdfHasChildren() {
		return !mdfGetInternalElementContents().isEmpty();
	}

	/**
	 * The composite features that hold children at present.
	 */
	public List<String> refGetAllChildrenRoleNames() {
		// Children are visited in set order. Each role is cut after its last dot and kept the
		// first time it appears, so three children in "pkg.Owner.parts" give the single name
		// "parts".
		List<String> names = new ArrayList<String>();
		for (Object child : mdfGetInternalElementContents()) {
			String role = child instanceof MDFObject ? ((MDFObject) child).mdfGetImmediateCompositeAttribute() : null;
			if (role != null) {
				role = role.substring(role.lastIndexOf('.') + 1);
				if (!names.contains(role)) {
					names.add(role);
				}
			}
		}
		return names;
	}

	public Collection<String> mdfGetTypeOfRelationNames() {
		Set<String> names = new HashSet<String>();
		// The base hook adds nothing, so in the base this and the two methods below return empty
		// sets.
		internalCollectTaggedRelationNames(MDFTag.TYPE_OF, names);
		return names;
	}

	public Set<String> mdfGetSyncContextOnlyRelations() {
		Set<String> names = new HashSet<String>();
		internalCollectTaggedRelationNames(MDFTag.SYNC_CONTEXT_ONLY, names);
		return names;
	}

	public Set<String> mdfGetSyncContextOnlyRelationsOtherSide() {
		Set<String> names = new HashSet<String>();
		internalCollectTaggedRelationOtherSideNames(MDFTag.SYNC_CONTEXT_ONLY, names);
		return names;
	}

	/**
	 * Adds the names of the relations whose end at this side carries the tag; the base has none.
	 */
	protected void internalCollectTaggedRelationNames(MDFTag tag, Collection<String> relationNames) {
	}

	protected void internalCollectTaggedRelationOtherSideNames(MDFTag tag, Collection<String> relationNames) {
	}

	public boolean mdfIsModelRoot() {
		return false;
	}

	public boolean mdfCanBeContextFreezingPoint() {
		return false;
	}

	public boolean mdfIsContextFreezingPoint() {
		return false;
	}

	public void mdfSetContextFreezingPoint(boolean contextFreezingPoint) {
		// In the base, no object can be a context freezing point, and every attempt to make one
		// throws.
		throw new UnsupportedOperationException(refGetType() + " can not be a context freezing point");
	}

	public boolean mdfIsContextFreezingPointAttribute(String attributeName) {
		return false;
	}

	public Collection<MDFReuseUnit> mdfGetCoreOfReuseUnits() {
		return Collections.emptyList();
	}

	public Collection<MDFReuseUnit> mdfGetBoundaryOfReuseUnits() {
		return Collections.emptyList();
	}

	protected Collection<MDFObject> mdfGetReuseUnitCore() {
		// The raw cast reuses the collection returned and only changes how it is typed.
		return (Collection) mdfGetCoreOfReuseUnits();
	}

	protected Collection<MDFObject> mdfGetReuseUnitBoundary() {
		return (Collection) mdfGetBoundaryOfReuseUnits();
	}

	// ---------------------------------------------------------------- containers

	public MContainer<?> mdfGetMDFContainer() {
		return _mdfContainer;
	}

	public boolean mdfIsMDFContainerRoot() {
		// The root is compared by identity, so an object with the same UUID but a different
		// instance is not the root.
		return _mdfContainer != null && _mdfContainer.mdfGetRoot() == this;
	}

	public boolean mdfIsPossibleMDFContainerRoot() {
		return false;
	}

	/**
	 * The object leaves its old container before it joins the new one, and its UUID is recomposed
	 * only after joining. Passing null just leaves the old container and keeps the UUID. Passing
	 * the current container removes the object and adds it again.
	 */
	public void mdfSwitchToMDFContainer(MContainer<?> container) {
		if (_mdfContainer != null) {
			_mdfContainer.mdfRemoveContainedElement(this);
		}
		_mdfContainer = container;
		if (container != null) {
			container.mdfAddContainedElement(this);
			mdfUpdateUUIDForContainer();
		}
	}

	/**
	 * Puts the element into the container of the role; the base knows no composite roles.
	 */
	public void mdfUpdateMDFContainerFor(int roleId, MDFObject element, MContainer<?> containerToBeReplaced) {
	}

	public Object mdfPrepareElementBeforeLink(Object element, int roleId, String roleName, int oppositeRoleId, String oppositeRoleName) {
		return element;
	}

	public Object mdfPrepareElementBeforeWithDeactivatedContainerSync(final Object element, final int roleId, final String roleName, final int oppositeRoleId,
			final String oppositeRoleName) {
		// The preparation runs inside the repository's runDisabledSyncContainers, and its result
		// is passed back to the caller.
		return repository.runDisabledSyncContainers(new ICallable<Object, RuntimeException>() {

			@Override
			public Object call() {
				return mdfPrepareElementBeforeLink(element, roleId, roleName, oppositeRoleId, oppositeRoleName);
			}
		});
	}

	/**
	 * A container root that already has a composite is linked as a reuse of it.
	 */
	protected Object internalPrepareElementBeforeLink(MDFObjectImpl element) {
		// A container root that some composite already holds is not linked itself. Instead a reuse
		// clone in this object's container is linked; newParent is null, so the caller links that
		// clone.
		if (element != null && element.mdfIsMDFContainerRoot() && element.refImmediateComposite() != null) {
			return element.mdfCloneForReusage(_mdfContainer, null);
		}
		return element;
	}

	/**
	 * A container root of a container type that is put into a container instance becomes an
	 * instance of its type as well.
	 */
	protected void morphToInstanceIfNecessary(Object parent) {
		// All four conditions must hold: the parent is an object, this object's container is a
		// type, this object is its root, and the parent's container is an instance.
		if (parent instanceof MDFObject && _mdfContainer instanceof MContainerType && mdfIsMDFContainerRoot()
				&& ((MDFObject) parent).mdfGetMDFContainer() instanceof MContainerInstance) {
			// The new instance gets its UUID and root before it is registered. The switch then
			// recomposes this object's UUID from the instance, and only after that are the
			// children morphed, so they see their parent already inside the instance.
			MContainerInstance instance = ((MContainerType<?>) _mdfContainer).mdfNewInstance();
			instance.setUUID(UUIDFactory.createUUID());
			instance.mdfSetRoot(this);
			repository.addReusedContainer(instance);
			mdfSwitchToMDFContainer(instance);
			mdfMorphRelatedObjectToInstance();
		}
	}

	/**
	 * Moves the children to the instance this object became; the base has no children.
	 */
	protected void mdfMorphRelatedObjectToInstance() {
	}

	/**
	 * Values that are not MDFObjectImpl are skipped; the check in morphToInstanceIfNecessary
	 * decides whether the related object morphs.
	 */
	protected void internalMorphRelatedObjectInstance(Object related) {
		if (related instanceof MDFObjectImpl) {
			((MDFObjectImpl) related).morphToInstanceIfNecessary(this);
		}
	}

	protected void internalMorphRelatedListToInstance(Collection<?> related) {
		if (related != null) {
			// The loop runs over a snapshot array, so changes the morphing makes to the collection
			// do not disturb it. A null collection does nothing.
			for (Object element : related.toArray()) {
				internalMorphRelatedObjectInstance(element);
			}
		}
	}

	protected void internalMorphSingleElementToRevisionBranch(Object element, IRevisionIncrementor revisionIncrementor, String destinationBranch) {
		// Only container roots move. The revision comes from the incrementor, keyed by the
		// container type's UUID, and the type is then morphed to that revision and the destination
		// branch.
		if (element instanceof MDFObject && ((MDFObject) element).mdfIsMDFContainerRoot()) {
			MContainerType<?> type = ((MDFObject) element).mdfGetMDFContainer().mdfGetContainerType();
			type.mdfMorphToRevisionBranch(revisionIncrementor.incrementRevision(type.getUUID()), destinationBranch, true);
		}
	}

	protected void internalMorphCollectionToRevisionBranch(Collection<?> elements, IRevisionIncrementor revisionIncrementor, String destinationBranch) {
		if (elements != null) {
			for (Object element : elements.toArray()) {
				internalMorphSingleElementToRevisionBranch(element, revisionIncrementor, destinationBranch);
			}
		}
	}

	/**
	 * Rights depend on the place of an element, so composite and type-of links renew them.
	 */
	protected void mdfInternalUpdateScopeFlagAddedCase(Object element, boolean oppositeComposite, boolean composite, boolean oppositeTypeOf, boolean typeOf) {
		// A link that is composite or type-of on either side makes the repository recompute the
		// element. Plain links and non-object values are ignored, and removing a link takes the
		// same path as adding one.
		if (element instanceof MDFObject && (oppositeComposite || composite || oppositeTypeOf || typeOf)) {
			repository.containerChanged((MDFObject) element);
		}
	}

	protected void mdfInternalUpdateScopeFlagRemovedCase(Object element, boolean oppositeComposite, boolean composite, boolean oppositeTypeOf, boolean typeOf) {
		mdfInternalUpdateScopeFlagAddedCase(element, oppositeComposite, composite, oppositeTypeOf, typeOf);
	}

	// ---------------------------------------------------------------- change log and container sync

	protected boolean mdfNeedChangeLog() {
		// Change objects are built only when someone listens. Each mdfChangeLog method below just
		// builds an attribute or relation change and hands it to logChange.
		return repository.hasModelChangeVisitors();
	}

	protected boolean mdfNeedChangeDocumentation() {
		return repository.isChangeDocumentaionEnabled();
	}

	protected void mdfChangeLogAttributeChange(MDFObject source, String name, AttributeKind kind, Object oldValue, Object newValue) {
		logChange(attributeChange(source, name, kind, oldValue, newValue));
	}

	protected void mdfChangeLogAttributeAdd(MDFObject source, String name, AttributeKind kind, Object value) {
		logChange(attributeChange(source, name, kind, null, value));
	}

	protected void mdfChangeLogAttributeInsertAt(MDFObject source, String name, AttributeKind kind, Object value, int position) {
		logChange(attributeChange(source, name, kind, null, value));
	}

	protected void mdfChangeLogAttributeRemove(MDFObject source, String name, AttributeKind kind, Object value) {
		logChange(attributeChange(source, name, kind, value, null));
	}

	protected void mdfChangeLogAttributeRemoveAt(MDFObject source, String name, AttributeKind kind, Object value, int position) {
		logChange(attributeChange(source, name, kind, value, null));
	}

	protected void mdfChangeLogAttributeSetAt(MDFObject source, String name, AttributeKind kind, Object removed, Object added, int position) {
		logChange(attributeChange(source, name, kind, removed, added));
	}

	protected void mdfChangeLogRelationSet(MDFObject source, String sourceRole, String oppositeRole, MDFObject oldOpposite, MDFObject newOpposite) {
		// Single-valued and unpositioned changes record -1 as the position; only the At variants
		// pass a real index.
		logChange(relationChange(source, sourceRole, oppositeRole, oldOpposite, newOpposite, -1));
	}

	protected void mdfChangeLogRelationAdd(MDFObject source, String sourceRole, String oppositeRole, MDFObject added) {
		logChange(relationChange(source, sourceRole, oppositeRole, null, added, -1));
	}

	protected void mdfChangeLogRelationInsertAt(MDFObject source, String sourceRole, String oppositeRole, MDFObject added, int position) {
		logChange(relationChange(source, sourceRole, oppositeRole, null, added, position));
	}

	protected void mdfChangeLogRelationRemove(MDFObject source, String sourceRole, String oppositeRole, MDFObject removed) {
		logChange(relationChange(source, sourceRole, oppositeRole, removed, null, -1));
	}

	protected void mdfChangeLogRelationRemoveAt(MDFObject source, String sourceRole, String oppositeRole, MDFObject removed, int position) {
		logChange(relationChange(source, sourceRole, oppositeRole, removed, null, position));
	}

	protected void mdfChangeLogRelationSetAt(MDFObject source, String sourceRole, String oppositeRole, MDFObject removed, MDFObject added, int position) {
		logChange(relationChange(source, sourceRole, oppositeRole, removed, added, position));
	}

	/**
	 * True while container sync is on and this object is in a container.
	 */
	protected boolean needContainerSync() {
		// In the related variants below, && binds tighter than ||: sync is needed if this object
		// is in a container, or if the related object is in one while syncing is on.
		return _mdfContainer != null && repository.isSyncContainers();
	}

	protected boolean needContainerSync(MDFObject related) {
		return needContainerSync() || related != null && related.mdfGetMDFContainer() != null && repository.isSyncContainers();
	}

	protected boolean needContainerSync(MDFObject removed, MDFObject added) {
		return needContainerSync(removed) || needContainerSync(added);
	}

	protected void syncAttributeChange(MDFObject source, String name, AttributeKind kind, Object oldValue, Object newValue) {
		sync(null, attributeChange(source, name, kind, oldValue, newValue));
	}

	protected void syncAttributeAdd(MDFObject source, String name, AttributeKind kind, Object value) {
		sync(null, attributeChange(source, name, kind, null, value));
	}

	protected void syncAttributeInsertAt(MDFObject source, String name, AttributeKind kind, Object value, int position) {
		sync(null, attributeChange(source, name, kind, null, value));
	}

	protected void syncAttributeRemove(MDFObject source, String name, AttributeKind kind, Object value) {
		sync(null, attributeChange(source, name, kind, value, null));
	}

	protected void syncAttributeRemoveAt(MDFObject source, String name, AttributeKind kind, Object value, int position) {
		sync(null, attributeChange(source, name, kind, value, null));
	}

	protected void syncAttributeSetAt(MDFObject source, String name, AttributeKind kind, Object removed, Object added, int position) {
		sync(null, attributeChange(source, name, kind, removed, added));
	}

	protected void syncRelationSet(MDFObject source, String sourceRole, String oppositeRole, MDFObject oldOpposite, MDFObject newOpposite) {
		// The related object whose container may be used is the new opposite, or the old one when
		// the relation is cleared.
		sync(newOpposite != null ? newOpposite : oldOpposite, relationChange(source, sourceRole, oppositeRole, oldOpposite, newOpposite, -1));
	}

	protected void syncRelationAdd(MDFObject source, String sourceRole, String oppositeRole, MDFObject added) {
		sync(added, relationChange(source, sourceRole, oppositeRole, null, added, -1));
	}

	protected void syncRelationInsertAt(MDFObject source, String sourceRole, String oppositeRole, MDFObject added, int position) {
		sync(added, relationChange(source, sourceRole, oppositeRole, null, added, position));
	}

	protected void syncRelationRemove(MDFObject source, String sourceRole, String oppositeRole, MDFObject removed) {
		sync(removed, relationChange(source, sourceRole, oppositeRole, removed, null, -1));
	}

	protected void syncRelationRemoveAt(MDFObject source, String sourceRole, String oppositeRole, MDFObject removed, int position) {
		sync(removed, relationChange(source, sourceRole, oppositeRole, removed, null, position));
	}

	protected void syncRelationSetAt(MDFObject source, String sourceRole, String oppositeRole, MDFObject removed, MDFObject added, int position) {
		sync(added != null ? added : removed, relationChange(source, sourceRole, oppositeRole, removed, added, position));
	}

	private static MDFAttributeChange<Object> attributeChange(MDFObject source, String name, AttributeKind kind, Object oldValue, Object newValue) {
		MDFAttributeChange<Object> change = new MDFAttributeChange<Object>();
		change._source = source;
		// The change stores the UUID the source has at this moment, so a later UUID change does
		// not alter an entry already logged. Relation changes store no UUID.
		change._uuid = source.getUUID();
		change._attributeName = name;
		change._attributeKind = kind;
		change._oldValue = oldValue;
		change._newValue = newValue;
		return change;
	}

	private static MDFRelationChange<Object> relationChange(MDFObject source, String sourceRole, String oppositeRole, MDFObject oldOpposite, MDFObject newOpposite,
			int position) {
		MDFRelationChange<Object> change = new MDFRelationChange<Object>();
		change._source = source;
		change._sourceRoleName = sourceRole;
		change._oppositeRoleName = oppositeRole;
		change._oldOpposite = oldOpposite;
		change._newOpposite = newOpposite;
		change._position = position;
		return change;
	}

	/**
	 * Hands the change to the model change visitors of the repository.
	 */
	private void logChange(final Object change) {
		// The container is read once before iterating, so every visitor gets the same node.
		final Object node = _mdfContainer;
		// The repository fills the adapter's input with its visitors before call runs, and each
		// visitor receives the change in turn.
		repository.iterateOverModelChangeVisitors(new CallableAdapter<Void, Collection<ModelChangeVisitor<Object>>, RuntimeException>() {

			@Override
			public Void call() {
				for (ModelChangeVisitor<Object> visitor : input) {
					visit(visitor, node, change);
				}
				return null;
			}
		});
	}

	/**
	 * Hands the change to the type of the container of this object, or of the related one, unless
	 * that container's synchronization is off.
	 */
	private void sync(MDFObject related, Object change) {
		// The object's own container is used when there is one. Otherwise the related object's
		// container is used. With neither, the change is dropped: an object outside any container,
		// related to one inside container C, syncs through C.
		MContainer<?> container = _mdfContainer != null || related == null ? _mdfContainer : related.mdfGetMDFContainer();
		// The change goes only to a container type that is itself a ModelChangeVisitor. A
		// container that is an MContainerImpl with a positive disabled count is skipped; other
		// container classes are not checked for that.
		if (container != null && container.mdfGetContainerType() instanceof ModelChangeVisitor
				&& !(container instanceof MContainerImpl && ((MContainerImpl<?>) container)._synchronizationDisabledCount > 0)) {
			visit((ModelChangeVisitor) container.mdfGetContainerType(), container, change);
		}
	}

	private static void visit(ModelChangeVisitor visitor, Object node, Object change) {
		// The change's class picks the visitor method; any change that is not attribute, relation
		// or create is handled as a delete.
		if (change instanceof MDFAttributeChange) {
			visitor.handleAttributeChange(node, (MDFAttributeChange) change);
		} else if (change instanceof MDFRelationChange) {
			visitor.handleRelationChange(node, (MDFRelationChange) change);
		} else if (change instanceof MDFCreateChange) {
			visitor.handleCreate(node, (MDFCreateChange) change);
		} else {
			visitor.handleDelete(node, (MDFDeleteChange) change);
		}
	}

	// ---------------------------------------------------------------- operations and list callbacks

	@Override
	protected void checkExists() {
		// The refusal is reported to listeners before the exception leaves, so they hear of it
		// even when the caller catches it.
		if (_removed) {
			repository.fireRefuseActionAlreadyDeleted(this);
			throw new GIllegalModelAccessException("The object was removed.", this);
		}
	}

	/**
	 * Starts a change of the feature.
	 */
	protected void operationStarted(String feature) {
		// The checks run before the repository opens the operation, so a refused change opens
		// none.
		checkExists();
		checkNotReadOnly();
		repository.operationStarted();
	}

	private void checkNotReadOnly() {
		if (repository.isReadOnly() || repository.mdfIsReadOnlyArtifact(this)) {
			repository.fireRefuseActionReadOnly(this);
			throw new GIllegalModelAccessException("The object is read-only.", this);
		}
	}

	/**
	 * Checks that the relation of the role may be changed at this object.
	 */
	public void mdfCheckAccess4Relation(String roleName, int index, Object added, Object removed) {
		// Existence and the read-only state come first, then the check-out state. mdfIsCheckedOut
		// may record the object as checked out instead of refusing it.
		checkExists();
		checkNotReadOnly();
		if (!mdfIsCheckedOut()) {
			repository.fireRefuseActionNotLocked(this);
			throw new GIllegalModelAccessException("The relation " + roleName + " is not allowed to change.", this);
		}
	}

	public void mdfReportMissingCheckOut(MDFObject element) {
		repository.fireRefuseActionNotLocked(element);
	}

	/**
	 * Checks an element to be added to a list of this object; the base checks that this object
	 * exists.
	 */
	public void canBeElementAdded(MDFListImpl list, int collectionId, Object newElement, int index, boolean checkUpperBound) {
		checkExists();
	}

	public void canBeElementRemoved(MDFListImpl list, int collectionId, Object element, int index) {
		checkExists();
	}

	public void elementAdded(MDFListImpl list, int collectionId, int position, Object newElement) {
		// This callback and the four below only fire events, using the list's role name. The
		// positional ones pass the index along, the others do not.
		if (needEvent()) {
			fireItemAddAt(list._roleName, newElement, position);
		}
	}

	public void elementRemoved(MDFListImpl list, int collectionId, int position, Object removedObject) {
		if (needEvent()) {
			fireItemRemoveAt(list._roleName, removedObject, position);
		}
	}

	public void elementSetAt(MDFListImpl list, int collectionId, int position, Object removed, Object added) {
		if (needEvent()) {
			fireItemSetAt(list._roleName, removed, added, position);
		}
	}

	public void internalElementAdded(MDFListImpl list, int collectionId, Object addedElement) {
		if (needEvent()) {
			fireItemAdd(list._roleName, addedElement);
		}
	}

	public void internalElementRemoved(MDFListImpl list, int collectionId, Object removedElement) {
		if (needEvent()) {
			fireItemRemove(list._roleName, removedElement);
		}
	}

	// ---------------------------------------------------------------- checks of the generated code

	protected void outermostPackageEquals(MDFOutermostPackage outermostPackage, Object element) {
		// The two packages are compared by identity, not with equals.
		if (outermostPackage != mdfGetOutermostPackage()) {
			throw new ClosureViolationException(element, this, "not the same repository");
		}
	}

	/**
	 * An element with a composite can not get a second one.
	 */
	protected void mdfCheckNotOwned(MDFObjectImpl element) {
		// An element already held by this object passes, so it can be added again to a composite
		// it already belongs to.
		if (element.refImmediateComposite() != null && element.refImmediateComposite() != this) {
			throw new ClosureViolationException(element, this, "element is owned by another composite");
		}
	}

	/**
	 * An element can not become a child of itself, of one of its children or of one of its reuses.
	 */
	protected void checkForReuseInHierarchy(MDFObject element) {
		// The walk goes up from this object through each composite. Meeting the element itself, or
		// any ancestor with the same type UUID (a reuse of it), fails. If A holds B, adding A
		// below B throws, since the walk meets B and then A. Two objects without UUIDs also count
		// as equal here.
		for (MDFObject parent = this; parent != null; parent = parent.refImmediateComposite()) {
			if (parent == element || ObjectUtils.equalsSafely(parent.mdfGetTypeUUID(), element.mdfGetTypeUUID())) {
				throw new GIllegalReuseException("The element is already part of the hierarchy.", element);
			}
		}
	}

	/**
	 * Linking two objects of reusable containers needs their nearest common parent checked out;
	 * type-of links point elsewhere and are not checked.
	 */
	protected void checkNearestCommonParentForCheckout(MDFObject source, MDFObject target, boolean composite, boolean typeOf) {
		// The check is skipped for type-of links, for a missing end, and while access checks or
		// reusable container support are off.
		if (typeOf || source == null || target == null || !repository.isCheckAccess() || !repository.hasReusableContainerSupport()) {
			return;
		}
		MDFObject parent = MDFObjectUtil.findNearestCommonParent(source, target);
		if (parent != null && !parent.mdfIsCheckedOut()) {
			throw new GCheckOutViolationOfCommonParentException("The nearest common parent is not checked out.", target, source, parent);
		}
	}

	/**
	 * A removed element is out of scope.
	 */
	protected boolean isInScopeOrBoundary(Object element) {
		// Anything that is not an MDFObject, such as a proxy or a plain value, counts as in scope.
		return !(element instanceof MDFObject) || !((MDFObject) element).refIsRemoved();
	}

	/**
	 * The object a proxy stands for, loaded if needed; null if it can not be read.
	 */
	protected MDFObject handleProxy(Object proxy, String roleName, String oppositeRoleName) {
		AbstractMDFObjectProxy objectProxy = (AbstractMDFObjectProxy) proxy;
		// A no-read-access proxy is refused without a lookup; any other proxy is looked up by its
		// UUID. Either way a null result is reported as refused access. A value that is not an
		// AbstractMDFObjectProxy makes the cast throw.
		MDFObject object = objectProxy instanceof MDFNoReadAccessProxy ? null : repository.getElementByUUID(objectProxy.getUuid());
		if (object == null) {
			fireRefuseActionObjectAccess(objectProxy);
		}
		return object;
	}

	// ---------------------------------------------------------------- check-out state and rights

	public void setFlag(int flag, boolean value) {
		// Nothing happens when the bit already has the requested value, so no undo entry or
		// notification is recorded for it. Setting goes through FlagsHelper.addFlags; clearing
		// masks the bit out. The undo call gets old then new, the notification new then old.
		boolean old = FlagUtils.hasFlag(_flags, flag);
		if (old != value) {
			_flags = value ? FlagsHelper.addFlags(_flags, flag) : _flags & ~flag;
			repository.enlistObjectStatusFlagUndo(this, flag, old, value);
			repository.notifyGMDObjectFlagChanged(this, flag, value, old);
		}
	}

	public void setCheckoutStatus(boolean checkedOut) {
		setFlag(CHECKED_OUT, checkedOut);
	}

	public void setChanged(boolean changed) {
		setFlag(CHANGED, changed);
	}

	public boolean isCheckedout() {
		return FlagUtils.hasFlag(_flags, CHECKED_OUT);
	}

	public boolean isCheckedoutInDatabase() {
		return FlagUtils.hasFlag(_flags, CHECKED_OUT_IN_DATABASE);
	}

	public boolean isLocked() {
		return FlagUtils.hasFlag(_flags, LOCKED);
	}

	public boolean isSharedLocked() {
		return FlagUtils.hasFlag(_flags, SHARED_LOCKED);
	}

	public boolean isNewestRevision() {
		return FlagUtils.hasFlag(_flags, NEWEST_REVISION);
	}

	public boolean isScheduledForRemove() {
		return FlagUtils.hasFlag(_flags, SCHEDULED_FOR_REMOVE);
	}

	/**
	 * True if the object is checked out or access checks are off. While check-in states are
	 * ignored, a change of an object that is not checked out is let through and recorded.
	 */
	public boolean mdfIsCheckedOut() {
		// When the object is not checked out, the repository mode that ignores check-in states
		// records it as checked out and lets the change through; otherwise the answer is false and
		// the callers refuse.
		if (isCheckedout() || !repository.isCheckAccess()) {
			return true;
		}
		if (repository.isExecWithIgnoreCheckInStatesAndLocks()) {
			repository._ignoreCheckInStatedAndLocksResult.registerState(MDFObjectWrapper.wrap(this), ModifiableState.CHECKED_OUT);
			return true;
		}
		return false;
	}

	/**
	 * Configuration attributes belong to the context: the root of the container instance must be
	 * checked out.
	 */
	protected boolean mdfContextAttributesChangable(String attributeName) {
		// Inside a container instance whose root is another object, that root's check-out state
		// decides. Otherwise the object's own state decides.
		MDFObject contextRoot = _mdfContainer instanceof MContainerInstance ? _mdfContainer.mdfGetRoot() : null;
		return contextRoot == null || contextRoot == this ? mdfIsCheckedOut() : contextRoot.mdfIsCheckedOut();
	}

	/**
	 * An element of a reusable container can be changed only while the container root is checked
	 * out.
	 */
	protected boolean mdfArtifactIsChangeableBecauseOfOwnership() {
		// The container root decides only while access checks and reusable container support are
		// both on. The root itself, and a container without a root, are always changeable. A
		// refusal is reported before false is returned.
		if (_mdfContainer == null || !repository.isCheckAccess() || !repository.hasReusableContainerSupport()) {
			return true;
		}
		MDFObject root = _mdfContainer.mdfGetRoot();
		if (root == null || root == this || root.mdfIsCheckedOut()) {
			return true;
		}
		repository.fireRefuseActionObjectChange(this);
		return false;
	}

	public boolean refIsAllowedToChange(String roleName) {
		// The checks stop at the first one that fails, so the write check, which reports its own
		// refusal, runs only when all the others pass.
		return mdfIsCheckedOut() && !repository.isReadOnly() && !repository.mdfIsReadOnlyArtifact(this) && hasWriteAccess(roleName);
	}

	public boolean hasReadAccess() {
		// Read access is computed once per object and cached in the repository until
		// invalidateRightsManagementCache. Without an authority provider, or when the object's
		// authority is null, access is granted. Every call that returns false reports a refusal,
		// even when the result comes from the cache.
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		if (!repository.isRightsManagementInitialized(this)) {
			IAuthorityProvider<?, ?, ?> provider = authorityProvider();
			repository.setReadAccessCached(this, provider == null || isGranted(provider.getReadAccessEnumSet(), provider.getObjectAuthority(this, null)));
			repository.setRightsManagementInitialized(this, true);
		}
		if (repository.hasReadAccessCached(this)) {
			return true;
		}
		repository.fireRefuseActionObjectAccess(this);
		return false;
	}

	public boolean hasReadAccess(String feature) {
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		// The feature's read and write rights are filled together on first use, so the write check
		// below finds them already cached.
		initFeatureRights(feature);
		if (repository.hasReadAccessCached(this, feature)) {
			return true;
		}
		repository.fireRefuseActionAttributeAccess(this, feature);
		return false;
	}

	public boolean hasWriteAccess(String feature) {
		if (!repository.isRightsManagementActive()) {
			return true;
		}
		initFeatureRights(feature);
		if (repository.hasWriteAccessCached(this, feature)) {
			return true;
		}
		repository.fireRefuseActionAttributeChange(this, feature, null);
		return false;
	}

	/**
	 * On a miss, the rights of the feature are asked from the authority provider and cached.
	 */
	private void initFeatureRights(String feature) {
		// The authority declared for the attribute in the metamodel is used first, then the
		// object's authority. Both results are cached per feature and the feature is marked
		// initialized, so later calls skip the provider.
		if (!repository.isAttributeInitialized(this, feature)) {
			IAuthorityProvider<?, ?, ?> provider = authorityProvider();
			RefEnum authority = null;
			if (provider != null) {
				authority = provider.getMetaAttributeAuthority(refGetClass(), feature);
				if (authority == null) {
					authority = provider.getObjectAuthority(this, null);
				}
			}
			repository.setReadAccessCached(this, provider == null || isGranted(provider.getReadAccessEnumSet(), authority), feature);
			repository.setWriteAccessCached(this, provider == null || isGranted(provider.getWriteAccessEnumSet(), authority), feature);
			repository.setAttributeInitialized(this, feature, true);
		}
	}

	private static IAuthorityProvider<?, ?, ?> authorityProvider() {
		// With no plugin activator, there is no provider, and the callers grant every right.
		return MDFActivator.getDefault() == null ? null : MDFActivator.getDefault().getAuthorityProvider();
	}

	private static boolean isGranted(EnumSet<? extends RefEnum> granting, RefEnum authority) {
		// A null authority counts as granted; otherwise the authority must be in the granting set.
		return authority == null || granting.contains(authority);
	}

	/**
	 * Both the object-level flag and the per-feature caches are cleared, so the next read or write
	 * check asks the provider again.
	 */
	public void invalidateRightsManagementCache() {
		repository.setRightsManagementInitialized(this, false);
		repository.clearAttributesCache(this);
	}

	// ---------------------------------------------------------------- deletion

	public boolean refIsRemoved() {
		return _removed;
	}

	public boolean mdfIsRemoved() {
		return _removed;
	}

	public void mdfDeleteInContext() {
		// The existence check runs before the operation opens. The finally block closes the
		// operation even when syncing or deleting throws.
		checkExists();
		operationStarted();
		try {
			// the deletion itself runs with container sync off: the type replays it in the other instances first
			if (needContainerSync()) {
				// The delete change is built here only for the container type; the change log gets
				// its own change from internalMDFDeleteInContext.
				MDFDeleteChange<Object> change = new MDFDeleteChange<Object>();
				change._source = this;
				change._uuid = _uuid;
				change._xmiid = _xmiId;
				sync(null, change);
			}
			new SyncDisabledDeleteInContextCallable(this).call();
		} finally {
			operationFinished();
		}
	}

	/**
	 * Deletes the children, removes every link of this object, takes it out of the repository's
	 * maps and its container and reports the removal.
	 */
	public void internalMDFDeleteInContext() {
		// The object is marked for removal before the children are deleted. Each child deletes
		// itself through mdfDeleteInContext, and children already removed are skipped. The loop
		// runs over a snapshot array, since deleting a child changes the contents.
		setFlag(SCHEDULED_FOR_REMOVE, true);
		for (Object child : mdfGetInternalElementContents().toArray()) {
			if (child instanceof MDFObject && !((MDFObject) child).refIsRemoved()) {
				((MDFObject) child).mdfDeleteInContext();
			}
		}
		// cleanup clears the composite, which puts the object back on the root list; removeRoot
		// below takes it off again. The identity is copied into the change before the maps drop
		// the object. _removed is set only after all bookkeeping, then the change is logged and
		// the event fired.
		cleanup();
		MDFDeleteChange<Object> change = new MDFDeleteChange<Object>();
		change._source = this;
		change._uuid = _uuid;
		change._xmiid = _xmiId;
		repository.delistElementWithUUID(this);
		if (_xmiId != null) {
			repository.delistElementWithXmiId(this);
		}
		repository.removeRoot(this);
		repository.mdfRemoveFromReadOnlyArtifacts(this);
		if (_mdfContainer != null) {
			_mdfContainer.mdfRemoveContainedElement(this);
		}
		_removed = true;
		if (mdfNeedChangeLog()) {
			logChange(change);
		}
		if (needEvent()) {
			fireEvent(new MDFFeatureEvent(this, null, 0, null, null));
		}
	}

	/**
	 * Removes the links of this object; the generated classes clear their features first. An
	 * object still held by a class-typed attribute is taken out of it here.
	 */
	public void cleanup() {
		// The object is taken out of the composite's feature, whether that is a collection or a
		// single value pointing at it, and then the composite link is cleared. An object without a
		// composite is left as it is.
		if (_elementContainer != null) {
			Object value = _elementContainer.mdfGetValue(_elementContainerAttribute);
			if (value instanceof Collection) {
				((Collection<?>) value).remove(this);
			} else if (value == this) {
				_elementContainer.mdfSetValue(_elementContainerAttribute, null);
			}
			mdfSetElementContainer(null, null);
		}
	}

	/**
	 * Only the two fields are cleared; the repository's root list and the container's member set
	 * are not updated.
	 */
	public void detachModelReferences() {
		_elementContainer = null;
		_mdfContainer = null;
	}

	// ---------------------------------------------------------------- cloning

	public MDFObject mdfClone(boolean withAttributes, boolean withChildren, boolean withSameContainer, boolean copyExternalRelations, boolean preserveElementUUIDs,
			String destinationRevision, String destinationBranch, MContainer<?> containerToLinkWith, MDFOutermostPackage destinationOutermostPackage) {
		// This overload and the next differ only in where the revision comes from: a fixed string
		// here, an incrementor there. internalHandleRevisionBranchWhileCloning prefers the
		// incrementor.
		CloneEnvironment cloneEnvironment = createCloneEnvironment(withAttributes, withChildren, withSameContainer, copyExternalRelations, preserveElementUUIDs,
				destinationBranch, containerToLinkWith, destinationOutermostPackage);
		cloneEnvironment._destinationRevision = destinationRevision;
		return mdfClone(cloneEnvironment);
	}

	public MDFObject mdfClone(boolean withAttributes, boolean withChildren, boolean withSameContainer, boolean copyExternalRelations, boolean preserveElementUUIDs,
			IRevisionIncrementor revisionIncrementor, String destinationBranch, MContainer<?> containerToLinkWith, MDFOutermostPackage destinationOutermostPackage) {
		CloneEnvironment cloneEnvironment = createCloneEnvironment(withAttributes, withChildren, withSameContainer, copyExternalRelations, preserveElementUUIDs,
				destinationBranch, containerToLinkWith, destinationOutermostPackage);
		cloneEnvironment._revisionIncrementor = revisionIncrementor;
		return mdfClone(cloneEnvironment);
	}

	private CloneEnvironment createCloneEnvironment(boolean withAttributes, boolean withChildren, boolean withSameContainer, boolean copyExternalRelations,
			boolean preserveElementUUIDs, String destinationBranch, MContainer<?> containerToLinkWith, MDFOutermostPackage destinationOutermostPackage) {
		CloneEnvironment cloneEnvironment = new CloneEnvironment();
		cloneEnvironment._withAttributes = withAttributes;
		cloneEnvironment._withChildren = withChildren;
		cloneEnvironment._withSameContainer = withSameContainer;
		cloneEnvironment._copyExternalRelations = copyExternalRelations;
		cloneEnvironment._preserveElementUUIDs = preserveElementUUIDs;
		cloneEnvironment._destinationBranch = destinationBranch;
		cloneEnvironment._containerToLinkWith = containerToLinkWith;
		cloneEnvironment._destinationOutermostPackage = destinationOutermostPackage;
		return cloneEnvironment;
	}

	/**
	 * Clones this object as the environment says: the object, its children, then the relations
	 * of every cloned object.
	 */
	public MDFObject mdfClone(CloneEnvironment cloneEnvironment) {
		// With no destination given, the clone goes into this repository. The |= keeps a foreign
		// flag that a caller already set.
		if (cloneEnvironment._destinationOutermostPackage == null) {
			cloneEnvironment._destinationOutermostPackage = repository;
		}
		cloneEnvironment._foreignDestinationOutermostPackage |= cloneEnvironment._destinationOutermostPackage != repository;
		operationStarted();
		try {
			// The object is cloned first, then its children, and only then any relations, so links
			// among clones can find their targets in _originalToClone.
			MDFObject clone = internalClone(cloneEnvironment);
			if (cloneEnvironment._withChildren) {
				cloneChildren(cloneEnvironment, clone);
			}
			// Cloning relations may clone further trees into a foreign package; their relations
			// are copied as well.
			Set<MDFObjectImpl> done = new HashSet<MDFObjectImpl>();
			// The loop repeats until every original has had its relations cloned once. The key set
			// is copied on each pass because cloning relations can add new originals: if the first
			// pass adds two, the next pass clones their relations, and the loop ends when no new
			// ones appear.
			while (done.size() < cloneEnvironment._originalToClone.size()) {
				for (MDFObjectImpl original : new ArrayList<MDFObjectImpl>(cloneEnvironment._originalToClone.keySet())) {
					if (done.add(original)) {
						original.internalCloneRelations(cloneEnvironment);
					}
				}
			}
			return clone;
		} finally {
			// the containers of the clones were cut off from synchronization while cloning
			for (MContainer<?> container : cloneEnvironment._mdfContainers) {
				((MContainerImpl<?>) container).activateSynchronization();
			}
			cloneEnvironment._mdfContainers.clear();
			operationFinished();
		}
	}

	/**
	 * A reuse of this version object in a new instance of its container, put below the parent.
	 */
	public MDFObject mdfCloneForReusage(MContainer<?> parentContainer, MDFObject newParent) {
		// A reuse clones attributes and children into the same kind of container, preserves
		// element UUIDs, copies no external relations and stays in this repository;
		// _createInstances asks for container instances.
		CloneEnvironment cloneEnvironment = createCloneEnvironment(true, true, true, false, true, null, null, repository);
		cloneEnvironment._createInstances = true;
		MDFObject clone = mdfClone(cloneEnvironment);
		// The clone's container is hung below the parent container, and the clone is then added to
		// newParent under the role this object has in its own composite.
		if (parentContainer != null && clone.mdfGetMDFContainer() != null) {
			clone.mdfGetMDFContainer().mdfSetParentContainer(parentContainer);
		}
		if (newParent != null) {
			MDFObjectUtil.addToParent(clone, newParent, mdfGetImmediateCompositeAttribute());
		}
		return clone;
	}

	public abstract MDFObject internalClone(CloneEnvironment cloneEnvironment);

	/**
	 * Copies the attribute values; the base holds none.
	 */
	protected void cloneAttributes(MDFObjectImpl destination, CloneEnvironment cloneEnvironment) {
	}

	public abstract void cloneChildren(CloneEnvironment cloneEnvironment, MDFObject target);

	public abstract void internalCloneRelations(CloneEnvironment cloneEnvironment);

	/**
	 * Clones the whole composite tree holding this object, once, and gives the clone of this
	 * object.
	 */
	public MDFObject internalCloneCompositeTree(CloneEnvironment cloneEnvironment) {
		// The walk climbs to the topmost MDFObjectImpl composite. That root's tree is cloned only
		// if the root is not already in the map, so asking for several objects of one tree clones
		// it once. The result may be null if this object was not cloned with the tree.
		MDFObjectImpl root = this;
		while (root.refImmediateComposite() instanceof MDFObjectImpl) {
			root = (MDFObjectImpl) root.refImmediateComposite();
		}
		if (!cloneEnvironment._originalToClone.containsKey(root)) {
			root.cloneChildren(cloneEnvironment, root.internalClone(cloneEnvironment));
		}
		return cloneEnvironment._originalToClone.get(this);
	}

	protected boolean isPartOfCloneEnvironment(CloneEnvironment cloneEnvironment, MDFObject artifact) {
		return cloneEnvironment._originalToClone.containsKey(artifact);
	}

	public boolean needsContextCopyWhileCloning(CloneEnvironment cloneEnvironment) {
		MContainerType<?> type = _mdfContainer == null ? null : _mdfContainer.mdfGetContainerType();
		return type != null && type.createContextCopyWhileCloning(this);
	}

	protected boolean isRelationHandledLikeTypeOfForCloneAndSync(Object element, String roleName) {
		MContainerType<?> type = _mdfContainer == null ? null : _mdfContainer.mdfGetContainerType();
		return element instanceof MDFObject && type != null && type.isRelationIsHandledLikeTypeOf(this, roleName, (MDFObject) element);
	}

	/**
	 * True if the relation can be set at the clone without a lock of the target; such relations
	 * are recorded to be linked again when the clone is finished.
	 */
	protected boolean mdfIsCloneExternalRelationIfTargetNeedsNoLock(MDFRelationInfo relationInfo, CloneEnvironment cloneEnvironment, String roleName) {
		// A relation that needs a lock on its target, exclusive or shared, is not set this way.
		// Otherwise the object and role are recorded when the environment collects open
		// associations, and true is returned.
		EnumSet<MDFAccessUtility.Lock> locks = MDFAccessUtility.locksForRelationInfo(this, null, relationInfo);
		if (locks.contains(MDFAccessUtility.Lock.TARGET) || locks.contains(MDFAccessUtility.Lock.TARGET_SHARED)) {
			return false;
		}
		if (cloneEnvironment._fillOpenAssociationsSet) {
			CloneEnvironment.add(cloneEnvironment._relationsSetByTargetNeedNoLock, this, roleName);
		}
		return true;
	}

	public boolean mdfIsReuseable() {
		return repository.hasReusableContainerSupport();
	}

	protected void logArtifactReused() {
		Log.trace("artifact {0} is reused", _uuid);
	}

	/**
	 * Gives the container type of a clone the revision and branch the environment asks for.
	 */
	protected MContainerType<?> internalHandleRevisionBranchWhileCloning(MContainerType<?> containerType, CloneEnvironment cloneEnvironment, String uuid) {
		// Without an incrementor, a destination revision or a destination branch, the type is
		// returned unchanged. Otherwise the revision comes from the incrementor first, then the
		// destination revision, then the type's own revision; the branch comes from the
		// destination, then the type. Both are written into the type and into its version id.
		if (containerType == null || cloneEnvironment._revisionIncrementor == null && cloneEnvironment._destinationRevision == null
				&& cloneEnvironment._destinationBranch == null) {
			return containerType;
		}
		String revision = cloneEnvironment._revisionIncrementor != null ? cloneEnvironment._revisionIncrementor.incrementRevision(uuid)
				: cloneEnvironment._destinationRevision != null ? cloneEnvironment._destinationRevision : containerType.mdfGetRevision();
		String branch = cloneEnvironment._destinationBranch != null ? cloneEnvironment._destinationBranch : containerType.mdfGetBranch();
		ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(uuid);
		composedUUID.setRevision(revision);
		composedUUID.setBranchUUID(branch);
		containerType.mdfSetRevision(revision);
		containerType.mdfSetBranch(branch);
		containerType.setUUID(composedUUID.getVersionID());
		return containerType;
	}

	/**
	 * What one clone run is told and what it collects.
	 */
	public static class CloneEnvironment implements Cloneable {
		public MDFOutermostPackage _destinationOutermostPackage;
		public boolean _foreignDestinationOutermostPackage;
		public MContainer<?> _containerToLinkWith;
		public boolean _withAttributes;
		public boolean _withChildren;
		public boolean _withSameContainer;
		public boolean _createInstances;
		public boolean _preserveElementUUIDs;
		public boolean _preserveContextUUID;
		public boolean _preserveXMIIDs;
		public boolean _preserveAutoValues;
		public boolean _copyContextAttributes;
		public boolean _copyExternalRelations;
		public boolean _copyIsTypeOfRelations;
		public boolean _considerForceCopyContext;
		public boolean _onlyFillOpenAssociationSet;
		public boolean _fillOpenAssociationsSet;
		/**
		 * The two maps link originals and clones in both directions. mdfClone uses the key set of
		 * _originalToClone to decide which relations still need cloning.
		 */
		public Map<MDFObjectImpl, MDFObjectImpl> _originalToClone = new HashMap<MDFObjectImpl, MDFObjectImpl>();
		public Map<MDFObjectImpl, MDFObjectImpl> _clonesToOriginal = new HashMap<MDFObjectImpl, MDFObjectImpl>();
		/**
		 * The containers listed here have their synchronization reactivated and the list is
		 * cleared when mdfClone finishes, whether or not it throws.
		 */
		public List<MContainer<?>> _mdfContainers = new ArrayList<MContainer<?>>();
		public Map<MDFObject, Set<String>> _openAssociationMap = new HashMap<MDFObject, Set<String>>();
		public Map<MDFObject, Set<String>> _relationsSetByTargetNeedNoLock = new HashMap<MDFObject, Set<String>>();
		/**
		 * Roles of external relations the clones do not get.
		 */
		public Set<String> _ignoredExternalRelations = new HashSet<String>();
		/**
		 * These three have package access and are set only by the mdfClone overloads.
		 */
		String _destinationRevision;
		String _destinationBranch;
		IRevisionIncrementor _revisionIncrementor;

		/**
		 * A copy with its own flags that shares the maps and sets.
		 */
		@Override
		public CloneEnvironment clone() {
			try {
				// Object.clone copies the fields shallowly: the flags are copied, while the maps,
				// sets and list stay shared with the original environment.
				return (CloneEnvironment) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}

		public boolean ignoreExternalRelation(String roleName) {
			return _ignoredExternalRelations.contains(roleName);
		}

		public void addOpenAssociationEnd(MDFObject source, String roleName) {
			add(_openAssociationMap, source, roleName);
		}

		/**
		 * The set for a source is created on first use; a role added twice for one source is kept
		 * once.
		 */
		static void add(Map<MDFObject, Set<String>> map, MDFObject source, String roleName) {
			Set<String> roleNames = map.get(source);
			if (roleNames == null) {
				map.put(source, roleNames = new HashSet<String>());
			}
			roleNames.add(roleName);
		}
	}

	// ---------------------------------------------------------------- serialization

	/**
	 * Writes the flags and the container; the generated classes add their attribute values.
	 */
	protected void writeArtifact(ObjectOutputStream outputStream, MDFOutermostPackageImpl.SerializationEnvironment saveEnvironment) throws IOException {
		// The record is the flags, the container id (-1 for none) and the root flag, and
		// readArtifact reads it in this order. In the default-flags mode, checked out and newest
		// are written whatever the object holds.
		outputStream.writeInt(saveEnvironment.isSaveOnlyDefaultStatusFlags() ? CHECKED_OUT | NEWEST_REVISION : _flags);
		outputStream.writeInt(_mdfContainer == null ? -1 : saveEnvironment.getContainerID(_mdfContainer));
		outputStream.writeBoolean(mdfIsMDFContainerRoot());
	}

	protected void readArtifact(MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment, ObjectInputStream inputStream) throws IOException,
			ClassNotFoundException {
		// The flags are replaced directly, without the undo and notification that setFlag gives.
		// The object joins its container before it is made the container's root.
		_flags = inputStream.readInt();
		int containerID = inputStream.readInt();
		boolean root = inputStream.readBoolean();
		if (containerID >= 0) {
			mdfSwitchToMDFContainer(serializationEnvironment.getContainerForID(containerID));
			if (root) {
				((MContainer) _mdfContainer).mdfSetRoot(this);
			}
		}
	}

	/**
	 * Writes the composite; the generated classes add their relations.
	 */
	protected void writeRelations(ObjectOutputStream outputStream, MDFOutermostPackageImpl.SerializationEnvironment saveEnvironment) throws IOException {
		// A null role name is written as "", because writeUTF can't take null.
		internalWriteSingleRelation(_elementContainer, outputStream, saveEnvironment);
		outputStream.writeUTF(_elementContainerAttribute == null ? "" : _elementContainerAttribute);
	}

	protected void readRelations(MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment, ObjectInputStream inputStream) throws IOException {
		// The composite is read and then the role. A null or proxy composite leaves the link
		// unset, and readArtifact's root state stands.
		Object container = internalReadSingleRelation(inputStream, serializationEnvironment);
		String attribute = inputStream.readUTF();
		if (container instanceof MDFFeatured) {
			mdfSetElementContainer((MDFFeatured) container, attribute);
		}
	}

	protected void internalWriteString(String value, ObjectOutputStream outputStream) throws IOException {
		// writeObject is used rather than writeUTF, so null strings survive the round trip.
		outputStream.writeObject(value);
	}

	protected String internalReadString(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
		return (String) inputStream.readObject();
	}

	protected void internalWriteMDFRichText(MDFRichText richText, ObjectOutputStream outputStream) throws IOException {
		// The four parts are written with writeObject, so each may be null; the reader takes uuid,
		// file id and checksum first and the plain text last, matching this order.
		outputStream.writeObject(richText.getUUID());
		outputStream.writeObject(richText.getFileId());
		outputStream.writeObject(richText.getCheckSum());
		outputStream.writeObject(richText.getPlainText());
	}

	protected MDFRichText internalReadMDFRichText(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
		String uuid = (String) inputStream.readObject();
		String fileId = (String) inputStream.readObject();
		String checkSum = (String) inputStream.readObject();
		return new MDFRichText((String) inputStream.readObject(), uuid, fileId, checkSum);
	}

	/**
	 * An object is written as the id the environment gave it, a proxy as its UUID and xmi id.
	 */
	protected void internalWriteSingleRelation(Object value, ObjectOutputStream outputStream, MDFOutermostPackageImpl.SerializationEnvironment saveEnvironment)
			throws IOException {
		// Each reference begins with an int: -2 for a proxy, followed by its UUID and xmi id; -1
		// for null; otherwise the id the environment gave the object. internalReadSingleRelation
		// reads them back the same way.
		if (value instanceof AbstractMDFObjectProxy) {
			outputStream.writeInt(-2);
			outputStream.writeUTF(((AbstractMDFObjectProxy) value).getUuid());
			outputStream.writeUTF(((AbstractMDFObjectProxy) value).getXmiid());
		} else {
			outputStream.writeInt(value == null ? -1 : saveEnvironment.getObjectID(value));
		}
	}

	protected Object internalReadSingleRelation(ObjectInputStream inputStream, MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment)
			throws IOException {
		int id = inputStream.readInt();
		if (id == -2) {
			return new MDFObjectProxy(inputStream.readUTF(), inputStream.readUTF());
		}
		return id == -1 ? null : serializationEnvironment.getObjectForID(id);
	}

	protected void internalWriteMultiRelation(Collection<?> values, ObjectOutputStream outputStream, MDFOutermostPackageImpl.SerializationEnvironment saveEnvironment)
			throws IOException {
		// An MDFListImpl is written through internalGetList, so proxies in it are written as
		// proxies. A null collection is written as size 0.
		Collection<?> elements = values instanceof MDFListImpl ? ((MDFListImpl) values).internalGetList() : values;
		outputStream.writeInt(elements == null ? 0 : elements.size());
		if (elements != null) {
			for (Object element : elements) {
				internalWriteSingleRelation(element, outputStream, saveEnvironment);
			}
		}
	}

	/**
	 * The list of a multi-valued relation filled with the elements read; null if there are none.
	 */
	protected MDFListImpl internalReadMultiRelation(boolean isOppositeTypeOf, int collectionId, String roleName, int oppositeCollectionId, String oppositeRoleName,
			boolean isUnique, boolean containsChildren, ObjectInputStream inputStream, MDFOutermostPackageImpl.SerializationEnvironment serializationEnvironment)
			throws IOException {
		// A size of 0 gives null instead of an empty list. Each element is added at its index
		// through internalAdd with false, so the order read matches the order written.
		int size = inputStream.readInt();
		if (size == 0) {
			return null;
		}
		MDFListImpl list = new MDFRestrictedFeatureListWrapper(this, isOppositeTypeOf, collectionId, roleName, oppositeCollectionId, oppositeRoleName, isUnique,
				containsChildren);
		for (int i = 0; i < size; i++) {
			list.internalAdd(internalReadSingleRelation(inputStream, serializationEnvironment), i, false);
		}
		return list;
	}
}
