package ru.jallezo.mdf.mof.impl.model;

import vellavex.utilities.ObjectUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmi.model.ModelElement;
import javax.jmi.model.Namespace;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFFeatureListImpl;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Base of the MOF classes. Every MOF feature is a field named "_" + feature name; mdfGetValue and
 * mdfSetValue reach the fields by that name, so readers set features by their MOF names.
 * Multi-valued features are MDFFeatureListImpls. Both ends of a link are kept: a change of one
 * feature of OPPOSITES changes the other one too, and adding to "contents" sets the container.
 */
public abstract class MOFModelElementImpl extends MDFObjectImpl implements ModelElement {

	/**
	 * Multi-valued features; the collection id of a feature's list is its index here.
	 */
	static final List<String> LISTS = Arrays.asList("contents", "supertypes", "subtypes", "typedElements", "tag", "labels", "values", "elements",
			"importer", "referent", "mofContainer", "mofContainedElement", "containedMofContainers", "mofContainerOwner");

	/**
	 * The features derived from their opposite; a writer leaves them out.
	 */
	static final List<String> DERIVED = Arrays.asList("subtypes", "typedElements", "tag", "importer", "referent", "mofContainer", "mofContainerOwner",
			"mofContainerOfRoot");

	static final Map<String, String> OPPOSITES = new HashMap<String, String>();

	static {
		String[] pairs = { "supertypes", "subtypes", "type", "typedElements", "elements", "tag", "importedNamespace", "importer", "referencedEnd",
				"referent", "mofContainedElement", "mofContainer", "containedMofContainers", "mofContainerOwner", "mofContainerRoot", "mofContainerOfRoot" };
		for (int i = 0; i < pairs.length; i += 2) {
			OPPOSITES.put(pairs[i], pairs[i + 1]);
			OPPOSITES.put(pairs[i + 1], pairs[i]);
		}
	}

	private static final Method _setValueMethod = mdfGetMethod1(MDFObject.class, "mdfSetValue", String.class, Object.class);

	protected String _name;

	protected String _annotation;

	protected List _tag = list("tag");

	public MOFModelElementImpl(MOFModelPackageImpl r) {
		super(r);
	}

	protected List list(String feature) {
		boolean data = "labels".equals(feature) || "values".equals(feature);
		return new MDFFeatureListImpl(this, false, LISTS.indexOf(feature), feature, -1, null, !data, "contents".equals(feature));
	}

	public String getName() {
		return _name;
	}

	public Namespace getContainer() {
		return (Namespace) refImmediateComposite();
	}

	public List getTag() {
		return _tag;
	}

	public Class<?> mdfGetInterfaceClass() {
		for (Map.Entry<Class<?>, Class<?>> e : MOFModelPackageImpl.IMPLS.entrySet()) {
			if (e.getValue() == getClass()) {
				return e.getKey();
			}
		}
		return null;
	}

	public RefClass refGetClass() {
		return ((MOFModelPackageImpl) repository).getMetaObjectProxyFromInterface((Class) mdfGetInterfaceClass());
	}

	// ---------------------------------------------------------------- generic access

	/**
	 * The field of a feature of the given MOF class, or null if it has no such feature.
	 */
	static Field field(Class<?> c, String feature) {
		for (; c != MDFObjectImpl.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals("_" + feature)) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * The feature fields of the given MOF class, those of its superclasses first.
	 */
	static List<Field> features(Class<?> c) {
		List<Field> result = c == MOFModelElementImpl.class ? new ArrayList<Field>() : features(c.getSuperclass());
		for (Field f : c.getDeclaredFields()) {
			if (f.getName().startsWith("_") && !Modifier.isStatic(f.getModifiers())) {
				result.add(f);
			}
		}
		return result;
	}

	Object get(Field f) {
		try {
			return f.get(this);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private void set(Field f, Object value) {
		try {
			f.set(this, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Object mdfGetValue(String feature) {
		Field f = field(getClass(), feature);
		return f == null ? super.mdfGetValue(feature) : get(f);
	}

	/**
	 * A multi-valued feature gets the elements of the given collection (nulls left out).
	 */
	@Override
	public void mdfSetValue(String feature, Object value) {
		Field f = field(getClass(), feature);
		if (f == null) {
			super.mdfSetValue(feature, value);
			return;
		}
		Object old = get(f);
		if (old instanceof MDFListImpl) {
			List values = value == null ? new ArrayList() : new ArrayList((Collection) value);
			((List) old).clear();
			for (Object o : values) {
				if (o != null) {
					((List) old).add(o);
				}
			}
			return;
		}
		if (ObjectUtils.equalsSafely(old, value)) {
			return;
		}
		operationStarted(feature);
		try {
			set(f, value);
			linked(feature, old, false);
			linked(feature, value, true);
			if (needUndo() && repository.isUndoable()) {
				repository.enlistUndo(this, _setValueMethod, new Object[] { feature, old }, _setValueMethod, new Object[] { feature, value }, true, true);
			}
			if (needEvent()) {
				firePropertySet(feature, old, value);
			}
		} finally {
			operationFinished();
		}
	}

	@Override
	public Class<?> mdfGetFeatureType(String feature) {
		Field f = field(getClass(), feature);
		return f == null ? super.mdfGetFeatureType(feature) : f.getType();
	}

	@Override
	public Class<?> mdfGetFeatureElementType(String feature) {
		if (!LISTS.contains(feature) || field(getClass(), feature) == null) {
			return super.mdfGetFeatureElementType(feature);
		}
		return "labels".equals(feature) || "values".equals(feature) ? String.class : ModelElement.class;
	}

	/**
	 * Keeps the other end of a link in step when the value was linked to or unlinked from the
	 * feature of this object.
	 */
	private void linked(String feature, Object value, boolean added) {
		if ("contents".equals(feature)) {
			((MDFObjectImpl) value).mdfSetElementContainer(added ? this : null, added ? feature : null);
			return;
		}
		String opposite = OPPOSITES.get(feature);
		if (opposite == null || value == null) {
			return;
		}
		MOFModelElementImpl other = (MOFModelElementImpl) value;
		Field f = field(other.getClass(), opposite);
		Object o = other.get(f);
		if (o instanceof MDFListImpl) {
			if (added) {
				((MDFListImpl) o).internalAdd(this);
			} else {
				((MDFListImpl) o).internalRemove(this);
			}
		} else {
			other.set(f, added ? this : null);
		}
	}

	@Override
	public void elementAdded(MDFListImpl list, int collectionId, int position, Object newElement) {
		linked(LISTS.get(collectionId), newElement, true);
		logItemAdd(list, _addMethod, _removeMethod, newElement);
		super.elementAdded(list, collectionId, position, newElement);
	}

	@Override
	public void elementRemoved(MDFListImpl list, int collectionId, int position, Object removedObject) {
		linked(LISTS.get(collectionId), removedObject, false);
		logItemRemove(list, _removeMethod, _addMethod, removedObject);
		super.elementRemoved(list, collectionId, position, removedObject);
	}

	@Override
	public void elementSetAt(MDFListImpl list, int collectionId, int position, Object removed, Object added) {
		linked(LISTS.get(collectionId), removed, false);
		linked(LISTS.get(collectionId), added, true);
		super.elementSetAt(list, collectionId, position, removed, added);
	}

	/**
	 * Unlinks the object from every element it refers to or is referred by.
	 */
	@Override
	public void cleanup() {
		for (Field f : features(getClass())) {
			if (isReference(f) && !"_contents".equals(f.getName())) {
				mdfSetValue(f.getName().substring(1), null);
			}
		}
		super.cleanup();
	}

	// ---------------------------------------------------------------- cloning

	/**
	 * A new object of the same MOF class in the destination package, with the data values of
	 * this one if the environment asks for attributes.
	 */
	@Override
	public MDFObject internalClone(CloneEnvironment cloneEnvironment) {
		MOFModelElementImpl clone = (MOFModelElementImpl) cloneEnvironment._destinationOutermostPackage.create(mdfGetInterfaceClass());
		cloneEnvironment._originalToClone.put(this, clone);
		cloneEnvironment._clonesToOriginal.put(clone, this);
		if (cloneEnvironment._withAttributes) {
			for (Field f : features(getClass())) {
				if (!isReference(f)) {
					clone.mdfSetValue(f.getName().substring(1), get(f));
				}
			}
		}
		return clone;
	}

	/**
	 * Only namespaces have children.
	 */
	@Override
	public void cloneChildren(CloneEnvironment cloneEnvironment, MDFObject target) {
	}

	/**
	 * Links the clone as this object is linked: to the clones of cloned targets, to other targets
	 * only if external relations are copied.
	 */
	@Override
	public void internalCloneRelations(CloneEnvironment cloneEnvironment) {
		MOFModelElementImpl clone = (MOFModelElementImpl) cloneEnvironment._originalToClone.get(this);
		for (Field f : features(getClass())) {
			String feature = f.getName().substring(1);
			if (!isReference(f) || "contents".equals(feature) || DERIVED.contains(feature)) {
				continue;
			}
			List<Object> targets = new ArrayList<Object>();
			for (Object target : get(f) instanceof List ? (List) get(f) : Arrays.asList(get(f))) {
				Object targetClone = cloneEnvironment._originalToClone.get(target);
				targets.add(targetClone != null ? targetClone : cloneEnvironment._copyExternalRelations ? target : null);
			}
			clone.mdfSetValue(feature, get(f) instanceof List ? targets : targets.get(0));
		}
	}

	/**
	 * Whether the feature holds model elements rather than data values.
	 */
	static boolean isReference(Field f) {
		String feature = f.getName().substring(1);
		return LISTS.contains(feature) ? !"labels".equals(feature) && !"values".equals(feature) : ModelElement.class.isAssignableFrom(f.getType());
	}
}
