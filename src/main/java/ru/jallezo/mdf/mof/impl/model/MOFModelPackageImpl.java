/*
 * Holds the MOF 1.4 metamodel objects read or built by the generator and serves as their own
 * ModelPackage. IMPLS maps each instantiable javax.jmi.model interface to its implementation
 * class. create() instantiates an implementation by reflection, passing this repository to it.
 * getMetaObjectProxyFromInterface() caches one ClassProxy per interface, and refGetClass() finds a
 * proxy by the MOF name derived from the implementation class name. Structs, enums, and the XMI
 * 1.1 reader and writer are also produced here, and the reader and writer share IMPLS.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.Constant;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.Import;
import javax.jmi.model.IsOfType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.ModelPackage;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofFile;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Operation;
import javax.jmi.model.Parameter;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.Reference;
import javax.jmi.model.RefersTo;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.Tag;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * The MOF repository the generator reads metamodels into; it is its own ModelPackage.
 */
public class MOFModelPackageImpl extends MDFOutermostPackageImpl implements ModelPackage {

	/**
	 * The MOF class of each javax.jmi.model interface that has instances.
	 */
	static final Map<Class<?>, Class<?>> IMPLS = new LinkedHashMap<Class<?>, Class<?>>();

	static {
		// Insertion order matters because IMPLS is a LinkedHashMap. refGetAllClasses() returns
		// proxies in this order, and name lookups take the first match. Each value must be named
		// MOF<name>Impl so that mofName() works: for example, MOFClassImpl gives "Class" and
		// MOFMofFileImpl gives "MofFile". Each value also needs a public constructor taking a
		// MOFModelPackageImpl.
		IMPLS.put(MofPackage.class, MOFPackageImpl.class);
		IMPLS.put(Import.class, MOFImportImpl.class);
		IMPLS.put(Tag.class, MOFTagImpl.class);
		IMPLS.put(MofFile.class, MOFMofFileImpl.class);
		IMPLS.put(MofClass.class, MOFClassImpl.class);
		IMPLS.put(DataType.class, MOFDataTypeImpl.class);
		IMPLS.put(PrimitiveType.class, MOFPrimitiveTypeImpl.class);
		IMPLS.put(EnumerationType.class, MOFEnumerationTypeImpl.class);
		IMPLS.put(StructureType.class, MOFStructureTypeImpl.class);
		IMPLS.put(StructureField.class, MOFStructureFieldImpl.class);
		IMPLS.put(Attribute.class, MOFAttributeImpl.class);
		IMPLS.put(Reference.class, MOFReferenceImpl.class);
		IMPLS.put(Operation.class, MOFOperationImpl.class);
		IMPLS.put(Parameter.class, MOFParameterImpl.class);
		IMPLS.put(Constant.class, MOFConstantImpl.class);
		IMPLS.put(Association.class, MOFAssociationImpl.class);
		IMPLS.put(AssociationEnd.class, MOFAssociationEndImpl.class);
		IMPLS.put(MofContainer.class, MOFMofContainerImpl.class);
	}

	/**
	 * One proxy per interface. Callers get the same MDFClass each time, and the map is only
	 * touched under the synchronized getter.
	 */
	private final Map<Class<?>, MDFClass> _classProxies = new HashMap<Class<?>, MDFClass>();

	public MOFModelPackageImpl() {
	}

	@Override
	public MDFObject create(Class<?> clazz) {
		// Only the 18 keys of IMPLS can be instantiated. Abstract interfaces such as Namespace are
		// not keys and end in IllegalArgumentException.
		Class<?> impl = IMPLS.get(clazz);
		if (impl == null) {
			throw new IllegalArgumentException(String.valueOf(clazz));
		}
		try {
			// The constructor's parameter type must be exactly MOFModelPackageImpl. A failing or
			// throwing constructor surfaces as IllegalStateException wrapping the reflective
			// exception.
			return (MDFObject) impl.getConstructor(MOFModelPackageImpl.class).newInstance(this);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected MDFBaseObject createMetaObject(Class<?> metaObjectClass) {
		// The repository is itself the ModelPackage meta object. IsOfType and RefersTo get new
		// objects bound to this repository, and every other meta class goes to the superclass.
		if (metaObjectClass == ModelPackage.class) {
			return this;
		}
		if (metaObjectClass == IsOfType.class) {
			return new IsOfTypeImpl(this);
		}
		if (metaObjectClass == RefersTo.class) {
			return new RefersToImpl(this);
		}
		return super.createMetaObject(metaObjectClass);
	}

	@Override
	public synchronized MDFClass getMetaObjectProxyFromInterface(Class<? extends MDFObject> metadataInterface) {
		// Lazy creation: the check and the put happen inside the synchronized method, so two
		// threads cannot store different proxies for the same interface.
		MDFClass proxy = _classProxies.get(metadataInterface);
		if (proxy == null) {
			_classProxies.put(metadataInterface, proxy = new ClassProxy(this, metadataInterface));
		}
		return proxy;
	}

	/**
	 * Deletes every element of the repository.
	 */
	public void refDelete() {
		// The loop runs over a copy, so deleting a root, which may drop it from getRoots(), does
		// not change the collection being iterated.
		for (MDFObject root : new ArrayList<MDFObject>(getRoots())) {
			root.mdfDeleteInContext();
		}
	}

	/**
	 * The class proxy of the MOF class with the name, e.g. "Class"; null if there is none.
	 */
	public RefClass refGetClass(String name) {
		// This is a linear scan over the derived names. "Class" matches MOFClassImpl and returns
		// the MofClass proxy, and the MofPackage entry answers to "Package". An unmatched name
		// falls through to null.
		for (Map.Entry<Class<?>, Class<?>> e : IMPLS.entrySet()) {
			if (MOFXMI11ReaderSAX2.mofName(e.getValue()).equals(name)) {
				return getMetaObjectProxyFromInterface((Class) e.getKey());
			}
		}
		return null;
	}

	public RefClass refGetClass(RefObject metaObject) {
		// The meta object must be a ModelElement; its name is then looked up as above.
		return refGetClass(((ModelElement) metaObject).getName());
	}

	public Collection<RefClass> refGetAllClasses() {
		Collection<RefClass> result = new ArrayList<RefClass>();
		// Builds a new list each call with one proxy for every IMPLS entry, in map order.
		for (Class<?> interfaceClass : IMPLS.keySet()) {
			result.add(getMetaObjectProxyFromInterface((Class) interfaceClass));
		}
		return result;
	}

	/**
	 * The MOF package has no nested packages.
	 */
	public RefPackage refGetPackage(String name) {
		return null;
	}

	public RefPackage refGetPackage(RefObject metaObject) {
		return null;
	}

	/**
	 * Returns a new empty list on every call.
	 */
	public Collection<RefPackage> refGetAllPackages() {
		return new ArrayList<RefPackage>();
	}

	/**
	 * The only MOF structure type is MultiplicityType: lower, upper, isOrdered, isUnique.
	 */
	public RefStruct refCreateStruct(String name, List<?> values) {
		// values must hold four non-null entries: Integer lower, Integer upper, Boolean isOrdered,
		// Boolean isUnique. For example, (1, -1, false, true) gives an unbounded, unordered,
		// unique multiplicity.
		if (!"MultiplicityType".equals(name)) {
			throw new IllegalArgumentException(name);
		}
		return new MOFMultiplicityTypeImpl((Integer) values.get(0), (Integer) values.get(1), (Boolean) values.get(2), (Boolean) values.get(3));
	}

	public RefStruct refCreateStruct(RefObject metaObject, List<?> values) {
		return refCreateStruct(((ModelElement) metaObject).getName(), values);
	}

	/**
	 * The constant of a MOF enumeration, e.g. ("VisibilityKind", "public_vis").
	 */
	public RefEnum refCreateEnum(String name, String literal) {
		try {
			// The enum class name is built from the type name, so "VisibilityKind" loads
			// javax.jmi.model.VisibilityKindEnum and "public_vis" becomes PUBLIC_VIS. Locale.ROOT
			// keeps the upper-casing independent of the default locale. An unknown literal makes
			// Enum.valueOf throw IllegalArgumentException.
			return (RefEnum) Enum.valueOf((Class) Class.forName("javax.jmi.model." + name + "Enum"), literal.toUpperCase(Locale.ROOT));
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	public RefEnum refCreateEnum(RefObject metaObject, String literal) {
		return refCreateEnum(((ModelElement) metaObject).getName(), literal);
	}

	public Class<?> mdfGetInterfaceClass() {
		return ModelPackage.class;
	}

	/**
	 * "Model" is the namespace prefix of the XMI element names, as in "Model:Class".
	 */
	@Override
	public String mdfGetMofName() {
		return "Model";
	}

	@Override
	public String mdfGetModelName() {
		return "MOF";
	}

	@Override
	public String mdfGetModelVersion() {
		return "1.4";
	}

	@Override
	public String mdfGetMetaModelName() {
		return "MOF";
	}

	@Override
	public String mdfGetMetaModelVersion() {
		return "1.4";
	}

	/**
	 * The version argument is ignored; each call returns a new XMI 1.1 reader.
	 */
	public XMIReader getXMIReader(String xmiVersion) {
		return new MOFXMI11ReaderSAX2();
	}

	/**
	 * The version argument is ignored; each call returns a new XMI 1.1 writer.
	 */
	public XMIWriter getXMIWriter(String xmiVersion) {
		return new MOFXMI11WriterSAX2();
	}

	/**
	 * The class proxy of a MOF class: it lists the instances and knows no relation infos, so
	 * changes of MOF links are checked as changes of the object.
	 */
	static class ClassProxy extends MDFBaseObjectImpl implements MDFClass {

		/**
		 * The JMI interface whose instances refAllOfType() collects.
		 */
		private final Class<?> _interface;

		ClassProxy(MOFModelPackageImpl repository, Class<?> interfaceClass) {
			super(repository);
			_interface = interfaceClass;
		}

		public Collection<RefObject> refAllOfType() {
			Collection<RefObject> result = new ArrayList<RefObject>();
			// Scans every object in the repository's UUID map, so the cost grows with the
			// repository. isInstance also admits implementations of sub-interfaces. The result is
			// a new list each call.
			for (MDFObject object : repository.getUUID2MDFObject().values()) {
				if (_interface.isInstance(object)) {
					result.add(object);
				}
			}
			return result;
		}

		public MDFRelationInfo mdfGetRelationInfo(String roleName) {
			return null;
		}

		/**
		 * MOF class proxies have no meta object in this repository.
		 */
		public RefObject refMetaObject() {
			return null;
		}

		public RefPackage refImmediatePackage() {
			return repository;
		}
	}

	static class IsOfTypeImpl extends MDFBaseObjectImpl implements IsOfType {

		IsOfTypeImpl(MOFModelPackageImpl repository) {
			super(repository);
		}

		public Collection getTypedElements(Classifier type) {
			// type must be a classifier created by this repository, because the cast to
			// MOFClassifierImpl fails otherwise.
			return ((MOFClassifierImpl) type).getTypedElements();
		}

		public RefObject refMetaObject() {
			return null;
		}

		public RefPackage refImmediatePackage() {
			return repository;
		}
	}

	static class RefersToImpl extends MDFBaseObjectImpl implements RefersTo {

		RefersToImpl(MOFModelPackageImpl repository) {
			super(repository);
		}

		public Collection getReferent(AssociationEnd referencedEnd) {
			// Returns the end's _referent field itself, not a copy.
			return ((MOFAssociationEndImpl) referencedEnd)._referent;
		}

		public RefObject refMetaObject() {
			return null;
		}

		public RefPackage refImmediatePackage() {
			return repository;
		}
	}
}
