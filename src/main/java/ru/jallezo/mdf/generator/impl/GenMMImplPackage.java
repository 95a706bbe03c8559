// The XMI classes of a metamodel (written by GenMMImplXMIWriterSAX2 and GenMMImplXMIReaderSAX2, created by
// getXMIWriter/getXMIReader of the outermost package below) are, in the Java package
// JMIUtil.javaClassPackage(outermost package):
//   JMIUtil.nameOfClass(JMIUtil.getName(outermost package), "XMIWriterSAX2") and
//   JMIUtil.nameOfClass(JMIUtil.getName(outermost package), "XMIReaderSAX2"),
// each with a public constructor without arguments (see xmiClassName).
package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofPackage;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.VisibilityKindEnum;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.GenMMWriter;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFPackageImpl;
import ru.jallezo.mdf.impl.XMI11MOF13ReaderDOM;

/**
 * Writes &lt;Name&gt;PackageImpl, the implementation of &lt;Name&gt;Package: the getters of its class proxies,
 * nested packages and associations, its struct factories and the RefPackage members. The outermost
 * package extends MDFOutermostPackageImpl and adds what the runtime leaves to it: the meta objects,
 * object creation, the model names, enumeration literals, the XMI reader and writer, the binary
 * cache and the container knowledge.
 */
public class GenMMImplPackage extends GenMMImplWriter {

	/**
	 * Parameter declaration shared by the refGetClass, refGetPackage, refCreateStruct and
	 * refCreateEnum overloads taking a meta object; each of those generated bodies casts
	 * metaObject to ModelElement and forwards its getName() to the overload taking a name.
	 */
	private static final String REF_OBJECT_PARAM = RefObject.class.getCanonicalName() + " metaObject";

	/**
	 * The package being written; generateContents and generateRefPackage read its contents, and
	 * generateOutermost tells it apart from the other packages.
	 */
	private final MofPackage _package;

	public GenMMImplPackage(GenMM generator, MofPackage mp, JMIUtil jmi) throws IOException, GGenException {
		super(generator, jmi.javaClassPackage(mp), jmi.nameOfClass(getName(jmi, mp), "Package") + ".java", jmi);
		_package = mp;
		try {
			// One flag picks the superclass, the constructors and whether generateOutermost adds
			// the repository-level members; a nested package gets only the getters, factories and
			// RefPackage members.
			boolean outermost = jmi.isOutermostPackage(mp);
			prolog();
			line("package " + jmi.javaClassPackage(mp) + ";");
			println();
			line("public class " + jmi.nameOfClass(name(mp), "Package") + " extends "
					+ (outermost ? MDFOutermostPackageImpl.class : MDFPackageImpl.class).getCanonicalName() + " implements " + packageInterface(mp));
			sblock();
			if (outermost) {
				generateConstructorsForOutermostPackage(mp, "Package");
			} else {
				generateConstructors(mp, "Package");
			}
			// generateRefPackage writes calls to the get methods declared here, so both must form
			// the method names through nameOfInterface in the same way.
			generateContents();
			refBaseObjectMethods(mp);
			mdfGetInterfaceClass(mp);
			generateRefPackage();
			if (outermost) {
				generateOutermost();
			}
			eblock();
		} finally {
			close();
		}
	}

	/**
	 * The package-qualified name of the XMI writer (suffix "XMIWriterSAX2") or reader (suffix
	 * "XMIReaderSAX2") class of the metamodel whose outermost package is given.
	 */
	public static String xmiClassName(JMIUtil jmi, MofPackage outermost, String suffix) {
		// getXMIReader and getXMIWriter of the outermost package instantiate the reader and writer
		// under this name, so the classes generated for them must be named through the same call
		// with the same suffix.
		return jmi.javaClassPackage(outermost) + "." + jmi.nameOfClass(jmi.getName(outermost), suffix);
	}

	/**
	 * The class the generated code instantiates for mc: its behavior hook if hooks are generated,
	 * else its implementation class.
	 */
	static String instanceClass(GenMM generator, JMIUtil jmi, MofClass mc) {
		// The business hook is checked first, so when both properties are "true" the business hook
		// class is the one instantiated; any other value, or none, counts as off.
		if ("true".equals(generator.getProperty("generateBuisinessHook"))) {
			return jmi.getPackageOfBehaviorHookClass(mc, false) + "." + jmi.getNameOfBehaviorHookClass(mc, false);
		}
		if ("true".equals(generator.getProperty("simpleBehaviorHook.generate"))) {
			return jmi.getPackageOfBehaviorHookClass(mc, true) + "." + jmi.getNameOfBehaviorHookClass(mc, true);
		}
		// Without hooks the implementation class itself is instantiated, and create(Class) then
		// accepts only the interface and that class.
		return implClass(jmi, mc);
	}

	static String implClass(JMIUtil jmi, MofClass mc) {
		return jmi.javaClassPackage(mc.getContainer()) + "." + jmi.nameOfClass(getName(jmi, mc));
	}

	/**
	 * A new object of mc in the repository r; with container support through the constructor that
	 * creates the container of a container root where the repository supports reusable containers.
	 */
	static String newObject(GenMM generator, JMIUtil jmi, MofClass mc, String r) {
		// With container support and r = "this" the expression is new <instance class>(this, null,
		// this.hasReusableContainerSupport(), null), matching the constructor that takes a
		// container type, a create flag and a context UUID; without it the expression is new
		// <instance class>(this).
		String args = jmi.isGenerateContainerSupport() ? r + ", null, " + r + ".hasReusableContainerSupport(), null" : r;
		return "new " + instanceClass(generator, jmi, mc) + "(" + args + ")";
	}

	/**
	 * "if (literal equals label) return constant" for each label of the enumeration type; the
	 * constants are those of GenMMImplEnum.
	 */
	static void generateEnumLiterals(GenMMWriter w, JMIUtil jmi, EnumerationType et, String literal) {
		// For the labels "in" and "in-out" this writes checks returning <type>Enum.IN and
		// <type>Enum.IN_OUT, since each label is upper-cased and getId3 turns '-' into '_'; a
		// label "2d" maps to _2D. Nothing is written after the cases, so each caller adds its own
		// fallthrough.
		String enumClass = jmi.typeDataType(et) + "Enum";
		for (Object label : et.getLabels()) {
			w.sif("\"" + label + "\".equals(" + literal + ")");
			w.line("return " + enumClass + "." + NameUtil.getId3(((String) label).toUpperCase()) + ";");
			w.eif();
		}
	}

	/**
	 * The helpers below pair an interface in javaInterfacePackage with its implementation in
	 * javaClassPackage; the meta object cases of generateOutermost depend on both names being
	 * formed this way.
	 */
	private String packageInterface(MofPackage mp) {
		return _jmi.javaInterfacePackage(mp) + "." + _jmi.nameOfInterface(mp) + "Package";
	}

	private String classProxyInterface(MofClass mc) {
		return _jmi.javaInterfacePackage(mc.getContainer()) + "." + _jmi.nameOfInterface(mc) + "Class";
	}

	private String packageImpl(MofPackage mp) {
		return _jmi.javaClassPackage(mp) + "." + _jmi.nameOfClass(getName(mp), "Package");
	}

	private String structImpl(StructureType st) {
		return _jmi.javaClassPackage(st.getContainer()) + "." + _jmi.nameOfClass(getName(st));
	}

	private String associationImpl(Association as) {
		return _jmi.javaClassPackage(as.getContainer()) + "." + _jmi.nameOfClass(getName(as));
	}

	/**
	 * Only PUBLIC_VIS counts; classes of any other visibility get no proxy getter, no refGetClass
	 * entry and no meta object case.
	 */
	private boolean isPublic(MofClass mc) {
		return VisibilityKindEnum.PUBLIC_VIS == mc.getVisibility();
	}

	// the members of <Name>Package: the same contents as GenMMPackage

	private List<MofClass> publicClasses() {
		// Content order is kept, which becomes the order of the generated getters and of the
		// entries in refGetAllClasses.
		List<MofClass> result = new ArrayList<MofClass>();
		for (Object o : _package.getContents()) {
			if (o instanceof MofClass && isPublic((MofClass) o)) {
				result.add((MofClass) o);
			}
		}
		return result;
	}

	private List<MofPackage> nestedPackages() {
		List<MofPackage> result = new ArrayList<MofPackage>();
		for (Object o : _package.getContents()) {
			// Packages excluded by preventGeneration get no getter and do not appear in
			// refGetPackage or refGetAllPackages.
			if (o instanceof MofPackage && !_generator.preventGeneration((MofPackage) o)) {
				result.add((MofPackage) o);
			}
		}
		return result;
	}

	/**
	 * Untyped list of the contents that are instances of the given type, in content order; callers
	 * cast each element.
	 */
	private List contents(Class<?> type) {
		List result = new ArrayList();
		for (Object o : _package.getContents()) {
			if (type.isInstance(o)) {
				result.add(o);
			}
		}
		return result;
	}

	private void generateContents() {
		for (MofClass mc : publicClasses()) {
			generateMetaObjectGetter(classProxyInterface(mc), _jmi.nameOfInterface(mc));
		}
		for (MofPackage mp : nestedPackages()) {
			generateMetaObjectGetter(packageInterface(mp), _jmi.nameOfInterface(mp));
		}
		// Association getters exist only with association meta access, matching the association
		// cases of createMetaObject.
		if (_jmi.isAssociationMetaAccess()) {
			for (Object as : contents(Association.class)) {
				generateMetaObjectGetter(_jmi.type((Association) as), _jmi.nameOfInterface((Association) as));
			}
		}
		// Each structure type gets a factory taking its fields as parameters and calling its
		// implementation constructor with them; refCreateStruct forwards to these factories.
		for (Object o : contents(StructureType.class)) {
			StructureType st = (StructureType) o;
			line("public " + _jmi.type(st) + " create" + _jmi.nameOfInterface(st) + "(" + fieldsParamList(st) + ")");
			sblock();
			line("return new " + structImpl(st) + "(" + fieldsParamInvokeList(st) + ");");
			eblock();
		}
	}

	private void generateMetaObjectGetter(String type, String name) {
		line("public " + type + " get" + name + "()");
		sblock();
		// The interface's class literal is the key given to the repository's getMetaObject, the
		// same literal createMetaObject of the outermost package compares against; the cast
		// restores the specific interface type.
		line("return (" + type + ") repository.getMetaObject(" + type + ".class);");
		eblock();
	}

	// RefPackage: classes, packages, structs and enumerations by their model names

	private void generateRefPackage() {
		String refClass = REF_CLASS;
		line("public " + refClass + " refGetClass(" + REF_OBJECT_PARAM + ")");
		sblock();
		line("return refGetClass(((" + ModelElement.class.getCanonicalName() + ") metaObject).getName());");
		eblock();
		line("public " + refClass + " refGetClass(String name)");
		sblock();
		// Classes are matched by their model name from getName(), not by the Java name; a name
		// matching no public class yields null.
		for (MofClass mc : publicClasses()) {
			sif("\"" + mc.getName() + "\".equals(name)");
			line("return get" + _jmi.nameOfInterface(mc) + "();");
			eif();
		}
		line("return null;");
		eblock();
		line("public java.util.Collection<" + refClass + "> refGetAllClasses()");
		sblock();
		line("java.util.List<" + refClass + "> all = new java.util.ArrayList<" + refClass + ">();");
		for (MofClass mc : publicClasses()) {
			line("all.add(get" + _jmi.nameOfInterface(mc) + "());");
		}
		line("return all;");
		eblock();

		line("public " + REF_PACKAGE + " refGetPackage(" + REF_OBJECT_PARAM + ")");
		sblock();
		line("return refGetPackage(((" + ModelElement.class.getCanonicalName() + ") metaObject).getName());");
		eblock();
		line("public " + REF_PACKAGE + " refGetPackage(String name)");
		sblock();
		// Nested packages are matched the same way, by model name, with null for an unknown name.
		for (MofPackage mp : nestedPackages()) {
			sif("\"" + mp.getName() + "\".equals(name)");
			line("return get" + _jmi.nameOfInterface(mp) + "();");
			eif();
		}
		line("return null;");
		eblock();
		line("public java.util.Collection<" + REF_PACKAGE + "> refGetAllPackages()");
		sblock();
		line("java.util.List<" + REF_PACKAGE + "> all = new java.util.ArrayList<" + REF_PACKAGE + ">();");
		for (MofPackage mp : nestedPackages()) {
			line("all.add(get" + _jmi.nameOfInterface(mp) + "());");
		}
		line("return all;");
		eblock();

		line("public " + REF_STRUCT + " refCreateStruct(" + REF_OBJECT_PARAM + ", java.util.List<?> values)");
		sblock();
		line("return refCreateStruct(((" + ModelElement.class.getCanonicalName() + ") metaObject).getName(), values);");
		eblock();
		line("public " + REF_STRUCT + " refCreateStruct(String name, java.util.List<?> values)");
		sblock();
		for (Object o : contents(StructureType.class)) {
			StructureType st = (StructureType) o;
			// The values list is read by position in field order: values.get(0) feeds the first
			// field, and convertObjectToExpression turns each Object into an expression of that
			// field's type.
			List<StructureField> fields = getFields(st);
			StringBuffer args = new StringBuffer();
			for (int i = 0; i < fields.size(); i++) {
				args.append(i == 0 ? "" : ", ").append(convertObjectToExpression(fields.get(i).getType(), "values.get(" + i + ")"));
			}
			sif("\"" + st.getName() + "\".equals(name)");
			line("return create" + _jmi.nameOfInterface(st) + "(" + args + ");");
			eif();
		}
		// Unlike refGetClass and refGetPackage, an unknown structure name throws instead of
		// returning null.
		line("throw new IllegalArgumentException(\"no structure type \" + name);");
		eblock();

		line("public " + REF_ENUM + " refCreateEnum(" + REF_OBJECT_PARAM + ", String literal)");
		sblock();
		line("return refCreateEnum(((" + ModelElement.class.getCanonicalName() + ") metaObject).getName(), literal);");
		eblock();
		line("public " + REF_ENUM + " refCreateEnum(String name, String literal)");
		sblock();
		// The check on the type name wraps that type's label cases; a known type with an unknown
		// literal falls out of its check and, like an unknown type, ends at the exception below.
		for (Object o : contents(EnumerationType.class)) {
			sif("\"" + ((EnumerationType) o).getName() + "\".equals(name)");
			generateEnumLiterals(this, _jmi, (EnumerationType) o, "literal");
			eif();
		}
		line("throw new IllegalArgumentException(\"no literal \" + name + \".\" + literal);");
		eblock();

		line("public void refDelete()");
		sblock();
		line("throw new UnsupportedOperationException(\"a package cannot be deleted\");");
		eblock();
	}

	// the outermost package

	private void generateOutermost() throws GGenException {
		String outermost = MDFOutermostPackageImpl.class.getCanonicalName();
		// Classes whose package is excluded by preventGeneration are dropped here, so they get no
		// meta object case, no create case and no interface mapping.
		List<MofClass> classes = new ArrayList<MofClass>();
		for (MofClass mc : _generator.getAllClasses()) {
			if (!_generator.preventGeneration(mc.getContainer())) {
				classes.add(mc);
			}
		}

		// the container knowledge read by mdfCreateMDFContainerKnowledge
		if (!_generator.getAllMofContainers().isEmpty()) {
			// This block has no header, so in the generated class body it is an instance
			// initializer: each new outermost package registers one version object per
			// MofContainer under the container's name before its constructor body runs; it is
			// written only when there is at least one container.
			sblock();
			for (MofContainer c : _generator.getAllMofContainers()) {
				line("mdfSetMDFContainerKnowledge(\"" + c.getName() + "\", new " + _jmi.mdfContainerPackage(c.getContainer()) + "."
						+ _jmi.nameOfInterface(c) + "VersionObject(this));");
			}
			eblock();
		}

		// the meta objects: class proxies, packages and associations by their interfaces
		line("protected " + MDFBaseObject.class.getCanonicalName() + " createMetaObject(Class<?> metaObjectClass)");
		sblock();
		// Asking for the outermost package's own interface returns this instead of a new instance,
		// which is why the loop below skips _package.
		sif("metaObjectClass == " + packageInterface(_package) + ".class");
		line("return this;");
		eif();
		for (MofPackage mp : _generator.getAllPackages()) {
			if (mp != _package && !_generator.preventGeneration(mp)) {
				generateMetaObjectCase(packageInterface(mp), packageImpl(mp));
			}
		}
		for (MofClass mc : classes) {
			if (isPublic(mc)) {
				// Only public classes get a case; their proxies are created under the name
				// utilQualifiedProxyName gives.
				generateMetaObjectCase(classProxyInterface(mc), utilQualifiedProxyName(mc));
			}
		}
		if (_jmi.isAssociationMetaAccess()) {
			for (Object o : _generator.getAllAssociations()) {
				Association as = (Association) o;
				if (!_generator.preventGeneration(as.getContainer())) {
					// Association meta objects are created only with association meta access and
					// only for associations whose package is generated.
					generateMetaObjectCase(_jmi.type(as), associationImpl(as));
				}
			}
		}
		line("throw new IllegalArgumentException(\"no meta object for \" + metaObjectClass);");
		eblock();

		// objects by their interface or class
		line("public " + MDF_OBJECT + " create(Class<?> clazz)");
		sblock();
		for (MofClass mc : classes) {
			if (!mc.isAbstract()) {
				// Three class literals can name the same object: the interface, the implementation
				// class and, with hooks, the hook class; the third test is added only when
				// instanceClass differs from implClass, so no comparison is written twice.
				String condition = "clazz == " + _jmi.type(mc) + ".class || clazz == " + implClass(_jmi, mc) + ".class";
				if (!implClass(_jmi, mc).equals(instanceClass(_generator, _jmi, mc))) {
					condition += " || clazz == " + instanceClass(_generator, _jmi, mc) + ".class";
				}
				sif(condition);
				// Whichever literal matched, the object is built of instanceClass with the same
				// constructor arguments as the class proxy factories, with this as repository.
				line("return " + newObject(_generator, _jmi, mc, "this") + ";");
				eif();
			}
		}
		line("throw new IllegalArgumentException(\"cannot create \" + clazz);");
		eblock();

		// class proxies and object interfaces of the public classes, both ways
		line("public " + MDFClass.class.getCanonicalName() + " getMetaObjectProxyFromInterface(Class<? extends " + MDF_OBJECT + "> metadataInterface)");
		sblock();
		for (MofClass mc : classes) {
			if (isPublic(mc)) {
				sif("metadataInterface == " + _jmi.type(mc) + ".class");
				// Object interface to class proxy goes through getMetaObject with the proxy
				// interface literal, so the proxy returned is the one createMetaObject makes.
				line("return (" + MDFClass.class.getCanonicalName() + ") getMetaObject(" + classProxyInterface(mc) + ".class);");
				eif();
			}
		}
		line("return null;");
		eblock();
		line("protected Class<? extends " + MDF_OBJECT + "> createInterfaceClassForMetaObjectProxyClass(Class<? extends " + REF_CLASS + "> proxyClass)");
		sblock();
		for (MofClass mc : classes) {
			if (isPublic(mc)) {
				// The reverse mapping, proxy interface to object interface; both mappings return
				// null for an unknown class instead of throwing.
				sif("proxyClass == " + classProxyInterface(mc) + ".class");
				line("return " + _jmi.type(mc) + ".class;");
				eif();
			}
		}
		line("return null;");
		eblock();
		line("public Class<?> getClassClass(" + REF_OBJECT + " object)");
		sblock();
		for (MofClass mc : classes) {
			if (isPublic(mc)) {
				// Here the object is matched by its qualified model name through
				// checkQualifiedName, with the argument list getQualifiedNameAsParamList builds
				// for each public class.
				sif(MDFBaseObjectImpl.class.getCanonicalName() + ".checkQualifiedName(object, " + _jmi.getQualifiedNameAsParamList(mc) + ")");
				line("return " + classProxyInterface(mc) + ".class;");
				eif();
			}
		}
		line("return null;");
		eblock();

		XMI11MOF13ReaderDOM converter = getGenerator().getConverter();
		// With a converter present, genMdfGetModelInfo writes the model info methods from it;
		// otherwise the fixed values below are written.
		if (converter != null) {
			genMdfGetModelInfo(converter);
		} else {
			// MOF 1.4: the model is named by its outermost package; the file gives no version
			generateString("mdfGetModelName", _package.getName());
			generateString("mdfGetModelVersion", "");
			generateString("mdfGetMetaModelName", "MOF");
			generateString("mdfGetMetaModelVersion", "1.4");
		}

		// enumeration literals by the model names of type and label
		line("public " + REF_ENUM + " forName(String classname, String fieldname)");
		sblock();
		// Enumeration types come from two sources: getAllEnumerationTypes, filtered by each type's
		// container, and the types declared inside classes, filtered by the class's package.
		for (EnumerationType et : _generator.getAllEnumerationTypes()) {
			if (!_generator.preventGeneration(et.getContainer())) {
				generateForNameCase(et);
			}
		}
		for (MofClass mc : _generator.getAllClasses()) {
			for (Object o : mc.getContents()) {
				if (o instanceof EnumerationType && !_generator.preventGeneration(mc.getContainer())) {
					generateForNameCase((EnumerationType) o);
				}
			}
		}
		// An unknown type name and a known type with no matching label both reach this exception.
		line("throw new IllegalArgumentException(\"no literal \" + classname + \".\" + fieldname);");
		eblock();

		line("public " + XMIReader.class.getCanonicalName() + " getXMIReader(String xmiVersion)");
		sblock();
		// Each call creates a new reader of the class named by xmiClassName through its
		// no-argument constructor; the writer below is created the same way.
		line("return new " + xmiClassName(_jmi, _package, "XMIReaderSAX2") + "();");
		eblock();
		line("public " + XMIWriter.class.getCanonicalName() + " getXMIWriter(String xmiVersion)");
		sblock();
		line("return new " + xmiClassName(_jmi, _package, "XMIWriterSAX2") + "();");
		eblock();

		// The binary cache members come last and use the SerializationEnvironment nested in the
		// outermost package class.
		generateSerialization(outermost);
	}

	private void generateMetaObjectCase(String interfaceName, String implName) {
		sif("metaObjectClass == " + interfaceName + ".class");
		// Each case creates a fresh meta object with the outermost package as the only constructor
		// argument, so every generated package, proxy and association implementation needs such a
		// constructor.
		line("return new " + implName + "(this);");
		eif();
	}

	private void generateString(String method, String value) {
		line("public String " + method + "()");
		sblock();
		line("return \"" + value + "\";");
		eblock();
	}

	private void generateForNameCase(EnumerationType et) {
		// Wraps the label cases of one type in a check on its model name, so forName resolves a
		// literal only under its own type.
		sif("\"" + et.getName() + "\".equals(classname)");
		generateEnumLiterals(this, _jmi, et, "fieldname");
		eif();
	}

	/**
	 * The binary cache: every loaded object with its class, UUID and xmi id, then the data of all
	 * objects, then their relations; read back in the same order with the (r, uuid, xmiId)
	 * constructors.
	 */
	private void generateSerialization(String outermost) {
		String environment = outermost + ".SerializationEnvironment environment";
		String objectImpl = MDFObjectImpl.class.getCanonicalName();

		line("public boolean supportsSerialization()");
		sblock();
		line("return true;");
		eblock();

		line("protected long getSerialVersionID()");
		sblock();
		// The ID is computed by serialVersionID while generating and is fixed as a long constant
		// in the generated source.
		line("return " + serialVersionID() + "L;");
		eblock();

		line("protected void internalWriteModel(" + ObjectOutputStream.class.getCanonicalName() + " stream, " + environment + ") throws "
				+ IOException.class.getCanonicalName());
		sblock();
		// The values are copied into one list so that all three loops visit the objects in the
		// same order, which is the order the reader rebuilds them in.
		line("java.util.List<" + MDF_OBJECT + "> objects = new java.util.ArrayList<" + MDF_OBJECT + ">(getLoadedUUID2MDFObject().values());");
		// The count comes first so the reader can size its array before reading the headers.
		line("stream.writeInt(objects.size());");
		line("for (" + MDF_OBJECT + " object : objects)");
		sblock();
		// First pass: registers each object and writes its class name, UUID and XMI id; the id
		// goes through writeObject, so it may be null, and the reader casts it back to String.
		line("environment.registerObjectAndGenerateID(object);");
		line("stream.writeUTF(object.getClass().getName());");
		line("stream.writeUTF(object.getUUID());");
		line("stream.writeObject(object.getXMIID());");
		eblock();
		line("for (" + MDF_OBJECT + " object : objects)");
		sblock();
		// Data and relations are written in separate passes so that, when relations are read back,
		// every object they may refer to already exists.
		line("writeArtifactOf((" + objectImpl + ") object, stream, environment);");
		eblock();
		line("for (" + MDF_OBJECT + " object : objects)");
		sblock();
		line("writeRelationsOf((" + objectImpl + ") object, stream, environment);");
		eblock();
		eblock();

		line("protected void internalReadModel(" + environment + ", " + ObjectInputStream.class.getCanonicalName() + " stream) throws "
				+ IOException.class.getCanonicalName() + ", ClassNotFoundException");
		sblock();
		// The array is sized by the count written first, and each entry is filled in stream order.
		line(objectImpl + "[] objects = new " + objectImpl + "[stream.readInt()];");
		line("for (int i = 0; i < objects.length; i++)");
		sblock();
		// The class is loaded through the class loader of the generated package class, so the
		// object classes must be visible to that loader.
		line("Class<?> objectClass = Class.forName(stream.readUTF(), true, getClass().getClassLoader());");
		line("String uuid = stream.readUTF();");
		line("String xmiId = (String) stream.readObject();");
		line("try");
		sblock();
		// The (outermost, uuid, xmiId) constructor is looked up on the object's own class and made
		// accessible, since the behavior hook declares it protected.
		line("java.lang.reflect.Constructor<?> constructor = objectClass.getDeclaredConstructor(" + outermost + ".class, String.class, String.class);");
		line("constructor.setAccessible(true);");
		line("objects[i] = (" + objectImpl + ") constructor.newInstance(this, uuid, xmiId);");
		eblock();
		line("catch (ReflectiveOperationException e)");
		sblock();
		// Reflection failures become an IOException carrying the class and the cause, so the
		// method declares only IOException and ClassNotFoundException.
		line("throw new " + IOException.class.getCanonicalName() + "(\"cannot create \" + objectClass, e);");
		eblock();
		// Each object is registered under its position in the stream, the same order the writer
		// registered them in.
		line("environment.registerArtifactWithID(i, objects[i]);");
		eblock();
		line("for (" + objectImpl + " object : objects)");
		sblock();
		// Data, then relations, are read in the same passes and order as they were written.
		line("readArtifactOf(object, environment, stream);");
		eblock();
		line("for (" + objectImpl + " object : objects)");
		sblock();
		line("readRelationsOf(object, environment, stream);");
		eblock();
		eblock();
	}

	/**
	 * Changes whenever an attribute or an association end of the metamodel does, so a cache
	 * written for another version of the metamodel is refused.
	 */
	private long serialVersionID() {
		// Each attribute of every class contributes its qualified name and type name joined by
		// ':'; association ends are added the same way below.
		List<String> features = new ArrayList<String>();
		for (MofClass mc : _generator.getAllClasses()) {
			for (Object o : mc.getContents()) {
				if (o instanceof Attribute) {
					features.add(_jmi.getQualifiedName((Attribute) o) + ":" + ((Attribute) o).getType().getName());
				}
			}
		}
		for (Object as : _generator.getAllAssociations()) {
			for (Object o : ((Association) as).getContents()) {
				if (o instanceof AssociationEnd) {
					features.add(_jmi.getQualifiedName((AssociationEnd) o) + ":" + ((AssociationEnd) o).getType().getName());
				}
			}
		}
		// Sorting makes the result independent of the order getAllClasses and getAllAssociations
		// return; the int hash of the list's text is then widened to long.
		Collections.sort(features);
		return features.toString().hashCode();
	}
}
