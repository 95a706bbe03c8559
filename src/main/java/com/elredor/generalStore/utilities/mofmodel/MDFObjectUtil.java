package com.elredor.generalStore.utilities.mofmodel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.model.Tag;
import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefObject;

import almeRel.CheckoutStatusObject;

import com.elredor.generalStore.model.ICheckoutable;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import vellavex.utilities.Pair;

/**
 * Queries on model objects and their meta classes. Relation names of an object are the names of the
 * opposite ends of the association ends typed by its meta class.
 */
public final class MDFObjectUtil {

	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	public static String convertToString(Date date) {
		return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	public static String convertToString(SimpleDate date) {
		return date == null ? null : convertToString(new Date(date.getTime()));
	}

	/**
	 * @throws IllegalArgumentException if the text is not in the format convertToString writes
	 */
	public static Date convertToDate(String text) {
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException(text, e);
		}
	}

	/**
	 * The short name of a role: the text after the last '.', e.g. 'children' for 'Package.children'.
	 */
	public static String shortenName(String roleName) {
		return roleName.substring(roleName.lastIndexOf('.') + 1);
	}

	/**
	 * The role name qualified with the meta class of the object, e.g. 'Package.children'; a qualified name is kept.
	 */
	public static String getFullyQualifiedRolename(ICheckoutable object, String roleName) {
		return roleName.indexOf('.') >= 0 ? roleName : object.getObjectClass() + "." + roleName;
	}

	/**
	 * The meta class of the bridge's meta model with the given name, or null.
	 */
	public static MofClass getMetaObject(String objectClass, IMDFModelBridge<?, ?, ?> bridge) {
		for (Object proxy : bridge.getAllUMLClasses()) {
			RefObject metaObject = ((RefBaseObject) proxy).refMetaObject();
			if (metaObject instanceof MofClass && objectClass.equals(((MofClass) metaObject).getName())) {
				return (MofClass) metaObject;
			}
		}
		return null;
	}

	public static boolean isComplexType(MofClass metaClass) {
		return metaClass != null && getMDFTags(metaClass).contains(MDFTag.COMPLEX_TYPE);
	}

	/**
	 * Shared locks for relations tagged requiresSharedLock are used only if the system property
	 * requiresSharedLockTagEnabled is true.
	 */
	public static boolean isRequiresSharedLockTagEnabled() {
		return Boolean.getBoolean("requiresSharedLockTagEnabled");
	}

	/**
	 * The tags of the element that name an MDFTag; a class also has those of its supertypes.
	 */
	public static Collection<MDFTag> getMDFTags(ModelElement element) {
		Set<ModelElement> elements = new HashSet<ModelElement>();
		elements.add(element);
		if (element instanceof MofClass) {
			elements.addAll(getMetaClasses((MofClass) element));
		}
		EnumSet<MDFTag> tags = EnumSet.noneOf(MDFTag.class);
		for (ModelElement e : elements) {
			for (Object tag : e.getTag()) {
				for (MDFTag mdfTag : MDFTag.values()) {
					if (mdfTag.getTagName().equals(((Tag) tag).getTagId())) {
						tags.add(mdfTag);
					}
				}
			}
		}
		return tags;
	}

	/**
	 * The meta class and all its supertypes.
	 */
	private static Set<MofClass> getMetaClasses(MofClass metaClass) {
		Set<MofClass> classes = new LinkedHashSet<MofClass>();
		classes.add(metaClass);
		for (Object supertype : metaClass.getSupertypes()) {
			classes.addAll(getMetaClasses((MofClass) supertype));
		}
		return classes;
	}

	private static Set<MofClass> getMetaClasses(MDFObject object) {
		return getMetaClasses((MofClass) object.refMetaObject());
	}

	/**
	 * For each association end typed by the meta class of the object (or a supertype): the end and its opposite end,
	 * whose name is the relation name on the object.
	 */
	public static Collection<Pair<AssociationEnd, AssociationEnd>> getAssociationEnds(MDFObject object) {
		List<Pair<AssociationEnd, AssociationEnd>> ends = new ArrayList<Pair<AssociationEnd, AssociationEnd>>();
		for (MofClass metaClass : getMetaClasses(object)) {
			for (Object element : metaClass.getTypedElements()) {
				if (element instanceof AssociationEnd) {
					ends.add(new Pair<AssociationEnd, AssociationEnd>((AssociationEnd) element, ((AssociationEnd) element).otherEnd()));
				}
			}
		}
		return ends;
	}

	/**
	 * The end reached from the object by the relation with the given name, or null. An end without a Reference
	 * is named as the implementation names it: ending in <code>.&lt;Association&gt;.&lt;end&gt;</code>.
	 */
	public static AssociationEnd getAssociationEnd(MDFObject object, String roleName) {
		for (Pair<AssociationEnd, AssociationEnd> ends : getAssociationEnds(object)) {
			if (ends.getValue2().getName().equals(roleName)
					|| roleName.endsWith("." + ends.getValue2().getContainer().getName() + "." + ends.getValue2().getName())) {
				return ends.getValue2();
			}
		}
		return null;
	}

	/**
	 * The names of the references of the object's meta classes: the relations the object can be asked for.
	 */
	public static Collection<String> getAllReferenceRoleNames(MDFObject object) {
		Set<String> names = new LinkedHashSet<String>();
		for (MofClass metaClass : getMetaClasses(object)) {
			for (Object element : metaClass.getContents()) {
				if (element instanceof Reference) {
					names.add(((Reference) element).getName());
				}
			}
		}
		return names;
	}

	/**
	 * The references of the part's meta classes whose referenced end is the composite end of a class of the given
	 * composite. The opposite of the referenced end names the role under which the composite holds the part.
	 */
	public static Collection<Reference> getPossibleCompositeReferences(MDFObject composite, MDFObject part) {
		Set<MofClass> compositeClasses = getMetaClasses(composite);
		List<Reference> references = new ArrayList<Reference>();
		for (MofClass metaClass : getMetaClasses(part)) {
			for (Object element : metaClass.getContents()) {
				if (element instanceof Reference) {
					AssociationEnd end = ((Reference) element).getReferencedEnd();
					if (end.getAggregation() == AggregationKindEnum.COMPOSITE && compositeClasses.contains(end.getType())) {
						references.add((Reference) element);
					}
				}
			}
		}
		return references;
	}

	/**
	 * The position of the object in the composite relation of its parent, 0 for a single valued relation, -1 if
	 * there is none.
	 */
	public static int getIndexOfChildInParentCompositeRelation(MDFObject object) {
		MDFObject parent = object.refImmediateComposite();
		if (parent == null) {
			return -1;
		}
		Object value = parent.mdfGetValue(object.mdfGetImmediateCompositeAttribute());
		if (value instanceof List) {
			return ((List<?>) value).indexOf(object);
		}
		return value == object ? 0 : -1;
	}

	@SuppressWarnings("unchecked")
	public static void addToParent(MDFObject child, MDFObject parent, String roleName) {
		Object value = parent.mdfGetValue(roleName);
		if (value instanceof Collection) {
			((Collection<Object>) value).add(child);
		} else {
			parent.mdfSetValue(roleName, child);
		}
	}

	/**
	 * All objects of the given meta class (or, with subtypes, of a subclass) in the containment tree of the root.
	 */
	public static Set<MDFObject> getAllInstancesOfType(String type, MDFObject root, boolean withSubtypes) {
		Set<MDFObject> instances = new LinkedHashSet<MDFObject>();
		addInstancesOfType(type, root, withSubtypes, instances);
		return instances;
	}

	private static void addInstancesOfType(String type, MDFObject object, boolean withSubtypes, Set<MDFObject> instances) {
		for (MofClass metaClass : withSubtypes ? getMetaClasses(object) : Collections.singleton((MofClass) object.refMetaObject())) {
			if (type.equals(metaClass.getName())) {
				instances.add(object);
			}
		}
		for (MDFObject child : object.mdfGetElementContents()) {
			addInstancesOfType(type, child, withSubtypes, instances);
		}
	}

	/**
	 * The nearest object that is the first object, the second or a composite of both, or null.
	 */
	public static MDFObject findNearestCommonParent(MDFObject first, MDFObject second) {
		Set<MDFObject> parents = new HashSet<MDFObject>();
		for (MDFObject parent = first; parent != null; parent = parent.refImmediateComposite()) {
			parents.add(parent);
		}
		for (MDFObject parent = second; parent != null; parent = parent.refImmediateComposite()) {
			if (parents.contains(parent)) {
				return parent;
			}
		}
		return null;
	}

	/**
	 * The UUID an object with the given object UUID has in the container: the revision and branch of the container
	 * type and, in a container instance, the instance's UUID as context with its local reuse sequence.
	 */
	public static String composeUUID(MContainer<?> container, boolean isRoot, String objectUUID) {
		ComposedUUID uuid = ComposedUUIDParser.parseComposedUUID(objectUUID);
		MContainerType<?> type = container.mdfGetContainerType();
		uuid.setRevision(type.mdfGetRevision());
		uuid.setBranchUUID(type.mdfGetBranch());
		if (container instanceof MContainerInstance) {
			uuid.setContextUUID(container.getUUID());
			uuid.setLocalReuseSequence(container.mdfGetLocalReuseSequence());
		}
		uuid.setRoot(isRoot);
		return uuid.toString();
	}

	/**
	 * The object with the same type UUID in the container or its child containers, or null.
	 */
	public static MDFObject findReuseInContainer(MContainer<?> container, MDFObject object) {
		MDFObject reuse = container.mdfGetElementByTypeUUID(object.mdfGetTypeUUID());
		if (reuse == null) {
			for (MContainer<?> child : container.mdfGetChildContainer()) {
				reuse = findReuseInContainer(child, object);
				if (reuse != null) {
					break;
				}
			}
		}
		return reuse;
	}

	/**
	 * The object and the objects with its type UUID in the type and the instances of its container.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends MDFObject> Set<T> getReUsesOfObject(T object) {
		Set<T> reuses = new LinkedHashSet<T>();
		reuses.add(object);
		MContainer<?> container = object.mdfGetMDFContainer();
		if (container != null && object.mdfGetTypeUUID() != null) {
			MContainerType<?> type = container.mdfGetContainerType();
			List<MContainer<?>> containers = new ArrayList<MContainer<?>>(type.mdfGetInstances());
			containers.add(type);
			for (MContainer<?> reuseContainer : containers) {
				MDFObject reuse = reuseContainer.mdfGetElementByTypeUUID(object.mdfGetTypeUUID());
				if (reuse != null) {
					reuses.add((T) reuse);
				}
			}
		}
		return reuses;
	}

	public static boolean isReUsed(MDFObject object) {
		return getReUsesOfObject(object).size() > 1;
	}

	/**
	 * Whether another reuse of the object may not be read.
	 */
	public static boolean hasInvisibleReuse(MDFObject object) {
		for (MDFObject reuse : getReUsesOfObject(object)) {
			if (reuse != object && !reuse.hasReadAccess()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A branch may be renamed through a checked out object, or at any time while access checks are off.
	 */
	public static boolean isRenameOfBranchAllowed(MDFObject object) {
		return !object.mdfGetOutermostPackage().isCheckAccess() || object.mdfIsCheckedOut();
	}

	/**
	 * Gives the replacement of an object the check-out status and read-only state of the object.
	 */
	public static void copyAllPossibleMetainfos(MDFObjectImpl replacement, MDFObject object) {
		replacement.setCheckoutStatus(((CheckoutStatusObject) object).isCheckedout());
		MDFOutermostPackage outermostPackage = object.mdfGetOutermostPackage();
		if (outermostPackage.mdfIsReadOnlyArtifact(object)) {
			outermostPackage.mdfAddToReadOnlyArtifacts(replacement);
		}
	}
}
