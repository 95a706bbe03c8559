/*
 * Connects one repository of a generated meta model to the generic MDF code. It answers questions
 * about roles (composite, multiple, ordered, tagged) by reading the meta model's MOF classes,
 * turns attribute text into typed values, and hands out the repository's XMI 1.1 reader and
 * writer. The constructor registers the bridge with the repository. The list of meta classes is
 * built once, on first use, from the meta model's roots; role lookups, the model root search and
 * the volatile attribute set all share it. Both caches are filled under the object's lock.
 */
package vellavex.modelbridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Namespace;
import javax.jmi.model.Reference;
import javax.jmi.model.Tag;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefPackage;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.impl.MDFInputOutputUtils;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;
import vellavex.mdf.bridge.IMDFMetaModelInfo;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.utilities.concurrent.ICallable;

/**
 * Bridge of a generated meta model: one repository of the meta model, and the relation properties
 * read from the meta model's MOF classes. Role names are "&lt;class&gt;.&lt;role&gt;" or a bare
 * role, which is looked up in all classes.
 */
public class MDFModelBridge implements IMDFModelBridge<MofClass, Attribute, Reference>, IMDFMetaModelInfo {

	/**
	 * The reader and the writer are both requested with this version, so reading and writing use
	 * the same XMI format.
	 */
	private static final String XMI_VERSION = "1.1";

	private final MetamodelIdentifier _identifier;

	private final MDFOutermostPackageImpl _extent;

	/**
	 * Filled once by getMetaClasses in depth-first order over the meta model's roots, and never
	 * reset afterwards.
	 */
	private List<MofClass> _allClasses;

	/**
	 * Names are not qualified by class, so if one class has a volatile attribute with a given
	 * name, that name counts as volatile for every class.
	 */
	private Set<String> _volatileAttributes;

	public MDFModelBridge(MetamodelIdentifier identifier, MDFOutermostPackageImpl extent) {
		_identifier = identifier;
		_extent = extent;
		// Registers this bridge with the repository from inside the constructor, before any other
		// method of the bridge can be called.
		_extent.setBridge(this);
	}

	/**
	 * Creates an instance of the class tagged modelRoot (value true) as root of the repository.
	 */
	void createModelRoot() {
		// Only the first class tagged modelRoot with value true gets an instance, because the
		// return below ends the loop; if no class is tagged, nothing is created.
		for (MofClass metaClass : getMetaClasses()) {
			Tag tag = getTag(metaClass, MDFTag.MODEL_ROOT);
			if (tag != null && tag.getValues().contains("true")) {
				// The generated Java class is found from the meta class's name through the XMI
				// reader.
				final Class<?> rootClass = getXMIReader().getClass4LocalName(metaClass.getName());
				// The root is created while the repository holds the states it sets up for loading
				// a model; the callable throws only unchecked exceptions.
				_extent.runWithNecessaryStatesForModelLoading(new ICallable<Void, RuntimeException>() {
					@Override
					public Void call() {
						_extent.create(rootClass);
						return null;
					}
				});
				return;
			}
		}
	}

	@Override
	public MDFOutermostPackageImpl getGenericExtend() {
		return _extent;
	}

	@Override
	public XMI11ReaderSAX2 getXMIReader() {
		// The cast assumes that the repository's 1.1 reader is an XMI11ReaderSAX2; any other
		// reader throws ClassCastException here.
		return (XMI11ReaderSAX2) _extent.getXMIReader(XMI_VERSION);
	}

	@Override
	public XMIWriter getXMIWriter() {
		return _extent.getXMIWriter(XMI_VERSION);
	}

	@Override
	public boolean isOrdered(MDFObject object, String roleName) {
		// Uses the relation info of the object's own class rather than walking the meta model; an
		// unknown role gives false.
		MDFRelationInfo relationInfo = object.mdfGetClass().mdfGetRelationInfo(roleName);
		return relationInfo != null && relationInfo.isToTargetIsOrdered();
	}

	/**
	 * Whether the role leads to the composite, i.e. its targets own the objects holding it.
	 */
	@Override
	public boolean isComposite(String roleName) {
		// Checks the referenced end, which is the target side; this is the opposite of
		// isRelationComposite, which checks the end at the holding class.
		AssociationEnd end = getReferencedEnd(roleName);
		return end != null && end.getAggregation() == AggregationKindEnum.COMPOSITE;
	}

	/**
	 * Sets the value converted to the attribute's type; enumeration literals are resolved by the
	 * meta model's XMI reader.
	 */
	@Override
	public void writeAttributeOnObject(String attributeName, String value, MDFObject object, Class<?> attributeType) {
		// A type not listed below keeps the raw string. Numeric types throw NumberFormatException
		// on text that is not a number, e.g. "12a" for int.
		Object typedValue = value;
		if (attributeType == boolean.class || attributeType == Boolean.class) {
			// Any text other than "true", ignoring case, gives false; e.g. "yes" gives false.
			typedValue = Boolean.valueOf(value);
		} else if (attributeType == int.class || attributeType == Integer.class) {
			typedValue = Integer.valueOf(value);
		} else if (attributeType == long.class || attributeType == Long.class) {
			typedValue = Long.valueOf(value);
		} else if (attributeType == float.class || attributeType == Float.class) {
			typedValue = Float.valueOf(value);
		} else if (attributeType == double.class || attributeType == Double.class) {
			typedValue = Double.valueOf(value);
		} else if (attributeType == Date.class) {
			typedValue = MDFObjectUtil.convertToDate(value);
		} else if (attributeType == MDFRichText.class) {
			typedValue = MDFInputOutputUtils.convertExpressionToRichText(value);
		} else if (RefEnum.class.isAssignableFrom(attributeType)) {
			typedValue = getXMIReader().getEnumValue(attributeType, value);
		}
		object.mdfSetValue(attributeName, typedValue);
	}

	/**
	 * @return <code>null</code>: the writer's own name
	 */
	@Override
	public String getExporter() {
		return null;
	}

	/**
	 * @return <code>null</code>: the writer's own version
	 */
	@Override
	public String getExporterVersion() {
		return null;
	}

	@Override
	public IMDFMetaModelInfo getMetamodelDependantStorage() {
		// The storage view and the info view are both this object.
		return this;
	}

	@Override
	public IMDFMetaModelInfo getMetamodelInfo() {
		return this;
	}

	@Override
	public String getMetaModelDefinition() {
		return _identifier.getName();
	}

	@Override
	public MetamodelIdentifier getMetamodelIdentifier() {
		return _identifier;
	}

	/**
	 * The class proxies of all packages of the repository; their meta objects are the meta
	 * model's classes.
	 */
	@Override
	public Collection<RefClass> getAllUMLClasses() {
		// Walks depth-first from the repository through its nested packages, adding each package's
		// classes before those of its child packages.
		return collectProxies(_extent, new ArrayList<RefClass>());
	}

	private static Collection<RefClass> collectProxies(RefPackage pkg, Collection<RefClass> proxies) {
		proxies.addAll(pkg.refGetAllClasses());
		for (RefPackage nested : pkg.refGetAllPackages()) {
			collectProxies(nested, proxies);
		}
		return proxies;
	}

	/**
	 * Synchronized, so the list is built only once even when several threads call this. The cached
	 * list itself is returned, so a caller that changed it would change every later lookup.
	 */
	private synchronized List<MofClass> getMetaClasses() {
		if (_allClasses == null) {
			_allClasses = new ArrayList<MofClass>();
			// The field is set before the walk because collectClasses adds directly to it.
			collectClasses(_extent.getMetaModel().getRoots());
		}
		return _allClasses;
	}

	private void collectClasses(Collection<?> elements) {
		for (Object element : elements) {
			if (element instanceof MofClass) {
				_allClasses.add((MofClass) element);
			}
			// This is not an else-if: a MOF class is itself a namespace, so classes nested inside
			// a class are collected as well.
			if (element instanceof Namespace) {
				collectClasses(((Namespace) element).getContents());
			}
		}
	}

	@Override
	public synchronized boolean isVolatileAttribute(String attributeName) {
		if (_volatileAttributes == null) {
			_volatileAttributes = new HashSet<String>();
			for (MofClass metaClass : getMetaClasses()) {
				for (Object feature : metaClass.getContents()) {
					// Only features declared in the class itself are read here; inherited ones are
					// still covered, because every class is in the list.
					if (feature instanceof Attribute && ((Attribute) feature).isVolatile()) {
						_volatileAttributes.add(((Attribute) feature).getName());
					}
				}
			}
		}
		return _volatileAttributes.contains(attributeName);
	}

	@Override
	public String getNameOfElement(MDFObject element) {
		return element.refGetElementName();
	}

	// ---------------- IMDFMetaModelInfo

	/**
	 * @return "&lt;type of the referenced end&gt;.&lt;name of its opposite end&gt;"
	 */
	@Override
	public String getOppositeRelationName(String roleName) {
		AssociationEnd end = getReferencedEnd(roleName);
		// Returns null for an unknown role. Example: if the reference refers to an end of type
		// Whole whose opposite end is named "parts", the result is "Whole.parts".
		return end == null ? null : end.getType().getName() + "." + end.otherEnd().getName();
	}

	@Override
	public boolean isRelationMultiple(String roleName) {
		AssociationEnd end = getReferencedEnd(roleName);
		// Any upper bound other than exactly 1 counts as multiple, e.g. 0..* or 1..3; 0..1 and
		// 1..1 do not.
		return end != null && end.getMultiplicity().getUpper() != 1;
	}

	@Override
	public boolean isRelationOrdered(String roleName) {
		AssociationEnd end = getReferencedEnd(roleName);
		return end != null && end.getMultiplicity().isOrdered();
	}

	@Override
	public boolean isTypeOfEnd(String roleName) {
		AssociationEnd end = getReferencedEnd(roleName);
		return end != null && getTag(end, MDFTag.TYPE_OF) != null;
	}

	/**
	 * Composite when the role's own class is the composite end, i.e. owns what the role refers to.
	 */
	@Override
	public boolean isRelationComposite(String roleName) {
		return ownsTargets(getReferencedEnd(roleName));
	}

	@Override
	public boolean isRelationComposite(MofClass metaClass, String roleName) {
		// Searches only the given class and its super classes, unlike the one-argument form, which
		// searches every class.
		Reference reference = findReference(metaClass, roleName);
		return reference != null && ownsTargets(reference.getReferencedEnd());
	}

	@Override
	public boolean isRelationRequiresSharedLock(String roleName) {
		AssociationEnd end = getReferencedEnd(roleName);
		return end != null && getTag(end, MDFTag.REQUIRES_SHARED_LOCK) != null;
	}

	private static boolean ownsTargets(AssociationEnd referencedEnd) {
		// The other end of the referenced end is the end at the holding class; when that end is
		// composite, the holding class owns the targets.
		return referencedEnd != null && referencedEnd.otherEnd().getAggregation() == AggregationKindEnum.COMPOSITE;
	}

	/**
	 * @return the end the named reference refers to, <code>null</code> if there is no such
	 *         reference
	 */
	private AssociationEnd getReferencedEnd(String roleName) {
		if (roleName == null) {
			return null;
		}
		// Example: for "pkg.Part.owner" the role is "owner" and the class name is "Part", the text
		// between the last two dots. For "owner" pos is -1, so the role is the whole name and the
		// class name is null. For ".owner" the class name is "", which matches no class.
		int pos = roleName.lastIndexOf('.');
		String role = roleName.substring(pos + 1);
		String className = pos < 0 ? null : roleName.substring(roleName.lastIndexOf('.', pos - 1) + 1, pos);
		// Classes are tried in cache order and the first one with a matching reference wins, so a
		// bare role shared by several classes resolves to the first of them.
		for (MofClass metaClass : getMetaClasses()) {
			if (className == null || className.equals(metaClass.getName())) {
				Reference reference = findReference(metaClass, role);
				if (reference != null) {
					return reference.getReferencedEnd();
				}
			}
		}
		return null;
	}

	/**
	 * Looks in the class and its super classes.
	 */
	private static Reference findReference(MofClass metaClass, String role) {
		for (Object feature : metaClass.getContents()) {
			// The class's own references are checked before any super class, so a reference with
			// the same name in the subclass hides the inherited one.
			if (feature instanceof Reference && role.equals(((Reference) feature).getName())) {
				return (Reference) feature;
			}
		}
		// Super classes are searched depth-first in declaration order; the cast assumes every
		// super type is a MofClass.
		for (Object superClass : metaClass.getSupertypes()) {
			Reference reference = findReference((MofClass) superClass, role);
			if (reference != null) {
				return reference;
			}
		}
		return null;
	}

	private static Tag getTag(ModelElement element, MDFTag mdfTag) {
		for (Object tag : element.getTag()) {
			// Matches by tag id and returns the first matching tag without looking at its values;
			// callers such as isTypeOfEnd only test whether a tag is there.
			if (mdfTag.getTagName().equals(((Tag) tag).getTagId())) {
				return (Tag) tag;
			}
		}
		return null;
	}
}
