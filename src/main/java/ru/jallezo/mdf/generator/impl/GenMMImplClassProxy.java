/*
 * Generates the Java source of the class proxy for one MofClass, writing the whole file from its
 * constructor through the buffer and indentation it inherits from GenMMImplWriter. The constructor
 * calls the generators in a fixed order, each adding members inside the class body opened by
 * sblock and closed by the last eblock; the object factories are skipped for abstract classes. The
 * classifier-level attributes and operations are written by GenAttributeAPI and GenImplOperation,
 * which get a CommonState wrapping this writer's buffer and counters so they append at the current
 * depth. The file is closed in a finally block, also when generation throws.
 */
package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.Namespace;
import javax.jmi.model.Operation;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructureType;
import javax.jmi.model.TypedElement;
import javax.jmi.model.VisibilityKindEnum;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFFeaturedImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Writes &lt;Name&gt;ClassImpl, the class proxy implementing &lt;Name&gt;Class (GenMMClassProxy): the
 * factories of the objects and of the structure and enumeration types declared in the class, the
 * classifier-level attributes and operations, all objects of the class and the relation infos of
 * its roles.
 */
public class GenMMImplClassProxy extends GenMMImplWriter {

	/**
	 * The class being written; it is set before the try so the private generators called from the
	 * constructor can read it.
	 */
	private final MofClass _class;

	public GenMMImplClassProxy(GenMM generator, MofClass mc, JMIUtil jmi) throws IOException, GGenException {
		super(generator, jmi.javaClassPackage(mc.getContainer()), jmi.nameOfClass(getName(jmi, mc), "Class") + ".java", jmi);
		_class = mc;
		try {
			prolog();
			line("package " + jmi.javaClassPackage(mc.getContainer()) + ";");
			println();
			line("public class " + jmi.nameOfClass(name(mc), "Class") + " extends " + MDFFeaturedImpl.class.getCanonicalName() + " implements "
					+ jmi.javaInterfacePackage(mc.getContainer()) + "." + jmi.nameOfInterface(mc) + "Class, " + MDFClass.class.getCanonicalName());
			sblock();
			generateConstructors(mc, "Class");
			// Abstract classes get no create methods, since an abstract class cannot be
			// instantiated; the type factories below are still written.
			if (!mc.isAbstract()) {
				generateFactories();
			}
			generateTypeFactories();
			// The state holds _charArray, _iterNum and _indentLevel by reference, so what the
			// helpers write lands in this file at the current depth, and their depth changes carry
			// back here.
			CommonState state = new CommonState(generator, jmi, _charArray, _iterNum, _indentLevel);
			new GenAttributeAPI(state, mc, ScopeKindEnum.CLASSIFIER_LEVEL).generate();
			new GenImplOperation(state, classOperations()).generate();
			generateAllOfType();
			generateRelationInfos();
			generateMetaObject();
			refBaseObjectMethods(mc);
			mdfGetInterfaceClass(mc);
			eblock();
		} finally {
			close();
		}
	}

	/**
	 * create&lt;Name&gt;(), and create&lt;Name&gt;(attributes...) with the parameters of GenMMClassProxy.
	 */
	private void generateFactories() {
		String type = _jmi.type(_class);
		String create = "create" + _jmi.nameOfInterface(_class);
		line("public " + type + " " + create + "()");
		sblock();
		// The no-argument factory builds the object through newObject, passing the generated
		// class's repository field as the repository.
		line("return " + GenMMImplPackage.newObject(_generator, _jmi, _class, "repository") + ";");
		eblock();

		List<Attribute> attributes = new ArrayList<Attribute>();
		collectAttributes(_class, attributes);
		// No second factory is written without attributes, since it would repeat the signature of
		// the no-argument one; from 255 attributes on it would exceed the 255 parameters a Java
		// method may declare.
		if (attributes.size() == 0 || attributes.size() >= 255) {
			return;
		}
		sline("public " + type + " " + create + "(");
		for (int i = 0; i < attributes.size(); i++) {
			Attribute attr = attributes.get(i);
			// The parameter type is chosen in this order: a structure type declared inside a
			// class, then any optional attribute, then a single one, then a collection; an
			// optional single attribute therefore takes the plain type of its type, not
			// scalarOrDualType.
			if (isInnerDataType(attr)) {
				DataType structType = (DataType) _jmi.dereference(attr.getType());
				// The structure's container is the class, and the class's container is the
				// package, so the interface package used is that of the class's package.
				print(_jmi.javaInterfacePackage(structType.getContainer().getContainer()) + "." + getName(attr.getType()));
			} else if (_jmi.isOptional(attr)) {
				print(_jmi.type(attr.getType()));
			} else if (_jmi.isSingle(attr)) {
				print(scalarOrDualType(attr));
			} else {
				print(_jmi.javaCollectionInterface(_jmi.type(attr.getType()), attr));
			}
			// Each parameter is the attribute name prefixed with "__", followed by ", " except
			// after the last; attributes a and b give "(T __a, U __b)", printed piece by piece
			// after sline.
			print(" __" + getName(attr) + (i != attributes.size() - 1 ? ", " : ""));
		}
		println(")");
		sblock();
		String instance = GenMMImplPackage.instanceClass(_generator, _jmi, _class);
		line(instance + " result = " + GenMMImplPackage.newObject(_generator, _jmi, _class, "repository") + ";");
		for (Attribute attr : attributes) {
			// internal attributes have no accessors in the implementation
			if (_generator.hasTag(attr, MDFTag.INTERNAL)) {
				continue;
			}
			// Single attributes are set through the mutator; multi-valued ones are added to the
			// collection the accessor returns.
			if (_jmi.isSingle(attr)) {
				line("result." + _jmi.mutator(attr, "__" + getName(attr)) + ";");
			} else {
				line("result." + _jmi.accessor(attr) + ".addAll(__" + getName(attr) + ");");
			}
		}
		line("return result;");
		eblock();
	}

	/**
	 * The non-derived instance-level attributes, inherited ones first (GenMMClassProxy).
	 */
	private void collectAttributes(MofClass cls, List<Attribute> attributes) {
		// Supertypes are walked first and recursively, so inherited attributes lead the parameter
		// list; the contains check keeps an attribute inherited along two paths only once.
		for (Object o : cls.getSupertypes()) {
			collectAttributes((MofClass) o, attributes);
		}
		for (Object o : cls.getContents()) {
			if (o instanceof Attribute && !attributes.contains(o)) {
				Attribute attr = (Attribute) o;
				// Derived attributes have no value to pass and classifier-level ones belong to the
				// proxy, so both are left out.
				if (!attr.isDerived() && ScopeKindEnum.CLASSIFIER_LEVEL != attr.getScope()) {
					attributes.add(attr);
				}
			}
		}
	}

	/**
	 * The factories of the structure and enumeration types declared in the class.
	 */
	private void generateTypeFactories() {
		for (Object o : _class.getContents()) {
			if (o instanceof StructureType) {
				StructureType st = (StructureType) o;
				// The struct factory takes the fields as parameters and constructs the structure's
				// implementation class in the class package of the class's container.
				line("public " + _jmi.type(st) + " create" + _jmi.nameOfInterface(st) + "(" + fieldsParamList(st) + ")");
				sblock();
				line("return new " + _jmi.javaClassPackage(_class.getContainer()) + "." + _jmi.nameOfClass(getName(st)) + "(" + fieldsParamInvokeList(st) + ");");
				eblock();
			} else if (o instanceof EnumerationType) {
				EnumerationType et = (EnumerationType) o;
				line("public " + _jmi.type(et) + " create" + _jmi.nameOfInterface(et) + "(String value)");
				sblock();
				// Each label is tested in turn; for labels red and green, value "red" returns the
				// RED constant, and a value matching no label reaches the throw below.
				GenMMImplPackage.generateEnumLiterals(this, _jmi, et, "value");
				line("throw new IllegalArgumentException(\"no literal \" + value);");
				eblock();
			}
		}
	}

	private List<Operation> classOperations() {
		List<Operation> operations = new ArrayList<Operation>();
		for (Object o : _class.getContents()) {
			if (o instanceof Operation) {
				Operation op = (Operation) o;
				if (op.getVisibility() == VisibilityKindEnum.PUBLIC_VIS && op.getScope() == ScopeKindEnum.CLASSIFIER_LEVEL) {
					operations.add(op);
				}
			}
		}
		return operations;
	}

	/**
	 * The loaded objects of the class and its subclasses.
	 */
	private void generateAllOfType() {
		String refObject = REF_OBJECT;
		line("public java.util.Collection<" + refObject + "> refAllOfType()");
		sblock();
		line("java.util.List<" + refObject + "> result = new java.util.ArrayList<" + refObject + ">();");
		// Only objects currently loaded in the repository are scanned, and the instanceof test
		// also admits objects of subclasses.
		line("for (" + MDF_OBJECT + " object : repository.getLoadedUUID2MDFObject().values())");
		sblock();
		sif("object instanceof " + _jmi.type(_class));
		line("result.add(object);");
		eif();
		eblock();
		line("return result;");
		eblock();
	}

	/**
	 * The relation info of each role of the objects of the class, by role name; the constants are
	 * those of the interfaces (GenMMObject).
	 */
	private void generateRelationInfos() {
		// The set holds the class and each of its supertypes once, so roles inherited from
		// supertypes are answered too.
		Set<MofClass> classes = new HashSet<MofClass>();
		GenMM.getAllSupertypes(_class, classes);
		classes.add(_class);
		line("public " + MDFRelationInfo.class.getCanonicalName() + " mdfGetRelationInfo(String roleName)");
		sblock();
		for (MofClass mc : classes) {
			for (TypedElement te : _jmi.elementsByType(mc)) {
				if (te instanceof AssociationEnd) {
					AssociationEnd end = (AssociationEnd) te;
					AssociationEnd other = _jmi.oppositeEnd(end);
					// The role name is compared with the interface constants; the first match
					// returns its relation info, and a name matching none falls through to null.
					sif(_jmi.getConstantFullyQualified(end, other) + ".equals(roleName)");
					line("return " + _jmi.getRelationInfoFullyQualified(end, other) + ";");
					eif();
				}
			}
		}
		line("return null;");
		eblock();
	}

	/**
	 * The MofClass of the class, among the contents of the meta object of its package.
	 */
	private void generateMetaObject() {
		line("public " + REF_OBJECT + " refMetaObject()");
		sblock();
		// The meta object is looked up by the MOF name among the contents of the package meta
		// object, cast to Namespace.
		line("return " + MDFOutermostPackageImpl.class.getCanonicalName() + ".lookup(((" + Namespace.class.getCanonicalName()
				+ ") refImmediatePackage().refMetaObject()).getContents(), mdfGetMofName());");
		eblock();
	}
}
