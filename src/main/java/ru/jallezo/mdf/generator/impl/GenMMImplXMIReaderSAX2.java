package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.List;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Classifier;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.TypedElement;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFInputOutputUtils;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;
import ru.jallezo.mdf.impl.xmi.XMISimpleAttrState;

/**
 * Writes the XMI 1.1 reader of the metamodel, a subclass of XMI11ReaderSAX2 reading what the
 * writer of GenMMImplXMIWriterSAX2 writes. An object element creates the object through the
 * repository, sets its xmi id and UUID and its data attributes, and defers its references to the
 * end of the document; a feature element of the object in hand makes the state of its feature.
 */
public final class GenMMImplXMIReaderSAX2 extends GenMMImplXMIWriterSAX2 {

	public GenMMImplXMIReaderSAX2(GenMM gm, JMIUtil jmi) throws IOException {
		super(gm, gm.getRoots(), jmi, "XMIReaderSAX2");
		try {
			generateHeader(XMI11ReaderSAX2.class, "java.util.List", "org.xml.sax.Attributes", "ru.jallezo.mdf.ext.MDFObject",
					"ru.jallezo.mdf.ext.MDFStruct", XMISimpleAttrState.class.getName());
			generateValueState();
			generateAssociationElements();
			generateGetCollectionKind();
			generateGetStructObject();
			generateGetEnumValue();
			generateClassFor();
			generateCreateStateByName();
			generateProcessElementAttributes();
			generateReferenceSetting();
			generateValueOf();
			eblock();
		} finally {
			close();
		}
	}

	/**
	 * The state of a feature element holding a data value; valueOf converts the text.
	 */
	private void generateValueState() {
		line("private class ValueState extends " + XMISimpleAttrState.class.getSimpleName());
		sblock();
		line("ValueState(" + XMI11ReaderSAX2.class.getName() + " reader)");
		sblock();
		line("super(reader);");
		eblock();
		line("protected Object convert(String value)");
		sblock();
		line("return valueOf(getObject(), attrName, value);");
		eblock();
		eblock();
		line("private void createValueState(boolean isSingle, String feature, Attributes attributes)");
		sblock();
		line("ValueState state = new ValueState(this);");
		line("state.setIsSingle(isSingle);");
		line("state.setAttrName(feature);");
		line("state.setXmiValue(attributes.getValue(\"\", \"xmi.value\"));");
		line("getState().push(state);");
		line("setState(state);");
		eblock();
	}

	/**
	 * The writer writes every link with the object holding it, so there are no association
	 * elements to read.
	 */
	private void generateAssociationElements() {
		line("// the writer writes no association elements: every link is written with the object holding it");
		line("public Class getAssociationClass(String packageName, String className)");
		sblock();
		line("return null;");
		eblock();
		line("public boolean processAssociationAttributes(Attributes attributes, Class eltypeClass)");
		sblock();
		line("return false;");
		eblock();
	}

	/**
	 * The kind of the features whose values are nested objects, by the class declaring them.
	 */
	private void generateGetCollectionKind() {
		line("public int getCollectionKind(Class eltypeClass, String attributeName)");
		sblock();
		for (MofClass mc : _classes) {
			for (TypedElement f : features(mc)) {
				if (isChildren(f)) {
					within(mc, "eltypeClass == " + _jmi.type(mc) + ".class");
					String kind = !_jmi.isMultiple(f) ? "REF_KIND" : _jmi.isOrdered(f) ? "LIST_KIND" : "SET_KIND";
					line("if (\"" + featureName(f) + "\".equals(attributeName)) return " + kind + ";");
				}
			}
		}
		endWithin();
		line("return OTHER_KIND;");
		eblock();
	}

	/**
	 * A struct from the texts of its fields, in field order.
	 */
	private void generateGetStructObject() {
		line("public MDFStruct getStructObject(Class eltypeClass, List values)");
		sblock();
		for (StructureType st : _structs) {
			StringBuilder fields = new StringBuilder();
			int i = 0;
			for (StructureField field : getFields(st)) {
				fields.append(i == 0 ? "" : ", ").append(fromText(field.getType(), "((String) values.get(" + i++ + "))"));
			}
			line("if (eltypeClass == " + _jmi.type(st) + ".class) return " + structCreation(st, fields.toString()) + ";");
		}
		line("return null;");
		eblock();
	}

	private String structCreation(StructureType st, String fields) {
		return "new " + _jmi.javaClassPackage(packageOf(st)) + "." + _jmi.nameOfClass(getName(st)) + "(" + fields + ")";
	}

	private Namespace packageOf(StructureType st) {
		Namespace ns = st.getContainer();
		while (!(ns instanceof MofPackage)) {
			ns = ns.getContainer();
		}
		return ns;
	}

	private void generateGetEnumValue() {
		line("public Object getEnumValue(Class enumClass, String enumName)");
		sblock();
		for (EnumerationType et : _enums) {
			for (Object label : et.getLabels()) {
				within(et, "enumClass == " + _jmi.type(et) + ".class");
				line("if (\"" + label + "\".equals(enumName)) return " + enumConstant(et, (String) label) + ";");
			}
		}
		endWithin();
		line("return null;");
		eblock();
	}

	/**
	 * The interface of a class by its element name; without a package name (the prefix) by the
	 * class name alone, as the runtime looks classes up for linked-with attributes.
	 */
	private void generateClassFor() {
		line("private Class classFor(String packageName, String className)");
		sblock();
		for (MofClass mc : _classes) {
			line("if (\"" + getName(mc) + "\".equals(className) && (packageName == null || \"" + prefix(mc) + "\".equals(packageName))) return "
					+ _jmi.type(mc) + ".class;");
		}
		line("return null;");
		eblock();
		line("protected Class<? extends MDFObject> internalGetClass4LocalName(String localName)");
		sblock();
		line("return classFor(null, localName);");
		eblock();
		line("public MDFObject createMDFObject(String packageName, String className)");
		sblock();
		line("Class c = classFor(packageName, className);");
		line("return c == null ? null : repository.create(c);");
		eblock();
	}

	/**
	 * An element without '.' is an object: it is created, registered under its xmi id, gets its
	 * attributes and becomes the current state. An element Class.feature is a feature of the object
	 * of the current state; an element of neither kind gets no state and is skipped.
	 */
	private void generateCreateStateByName() {
		line("public void createStateByName(String packageName, String className, Attributes attributes)");
		sblock();
		line("int dot = className.indexOf('.');");
		sif("dot < 0");
		line("MDFObject object = createMDFObject(packageName, className);");
		sif("object == null");
		line("return;");
		eif();
		line("String id = attributes.getValue(\"\", \"xmi.id\");");
		line("String uuid = attributes.getValue(\"\", \"xmi.uuid\");");
		sif("uuid != null");
		line("object.mdfSetUUID(uuid);");
		eif();
		sif("id != null");
		line("object.mdfSetXmiId(id);");
		line("id2obj.put(id, object);");
		eif();
		line("processElementAttributes(object, attributes);");
		line("createElementState(object);");
		line("return;");
		eif();
		line("MDFObject object = getState().getObject();");
		line("String feature = className.substring(dot + 1);");
		for (MofClass mc : _classes) {
			for (TypedElement f : features(mc)) {
				String name = "\"" + featureName(f) + "\"";
				String state;
				if (isChildren(f)) {
					state = (f instanceof AssociationEnd ? "createCompositionState(" : "createAttrAsElemState(") + name
							+ ", getCollectionKind(" + _jmi.type(mc) + ".class, " + name + "))";
				} else if (f instanceof AssociationEnd) {
					state = "createRefAsElemState(" + name + ")";
				} else if (_jmi.isStruct(f.getType()) && !_jmi.isMultiple(f)) {
					state = "createStructAttrState(" + name + ", " + _jmi.type(f.getType()) + ".class)";
				} else if (isText(f)) {
					state = "createValueState(" + !_jmi.isMultiple(f) + ", " + name + ", attributes)";
				} else {
					continue;
				}
				within(mc, "object instanceof " + _jmi.type(mc));
				line("if (" + name + ".equals(feature)) { " + state + "; return; }");
			}
		}
		endWithin();
		eblock();
	}

	private void generateProcessElementAttributes() {
		line("public void processElementAttributes(MDFObject object, Attributes attributes)");
		sblock();
		line("for (int i = 0; i < attributes.getLength(); i++)");
		sblock();
		line("Object value = valueOf(object, attributes.getQName(i), attributes.getValue(i));");
		sif("value != null");
		line("object.mdfSetValue(attributes.getQName(i), value);");
		eif();
		eblock();
		line("referenceSetting(object, attributes);");
		eblock();
	}

	/**
	 * The references are set by linking() at the end of the document.
	 */
	private void generateReferenceSetting() {
		line("public void referenceSetting(MDFObject object, Attributes attributes)");
		sblock();
		for (MofClass mc : _classes) {
			for (TypedElement f : features(mc)) {
				if (f instanceof AssociationEnd && !isChildren(f)) {
					within(mc, "object instanceof " + _jmi.type(mc));
					String defer = !_jmi.isMultiple(f) ? "deferLinkingRef" : _jmi.isOrdered(f) ? "deferLinkingList" : "deferLinkingSet";
					line(defer + "(object, attributes, \"" + featureName(f) + "\");");
				}
			}
		}
		endWithin();
		eblock();
	}

	/**
	 * The value of a data feature of the object from its text; null for a name that is no data
	 * feature of the object.
	 */
	private void generateValueOf() {
		line("private Object valueOf(MDFObject object, String feature, String text)");
		sblock();
		for (MofClass mc : _classes) {
			for (TypedElement f : features(mc)) {
				if (isText(f)) {
					within(mc, "object instanceof " + _jmi.type(mc));
					line("if (\"" + featureName(f) + "\".equals(feature)) return " + fromText(f.getType(), "text") + ";");
				}
			}
		}
		endWithin();
		line("return null;");
		eblock();
	}

	/**
	 * The value of the type from the text expression, the reverse of the writer's toText.
	 */
	private String fromText(Classifier type, String text) {
		if (_jmi.isString(type)) {
			return text;
		}
		if (_jmi.isDate(type)) {
			return MDFObjectUtil.class.getName() + ".convertToDate(" + text + ".trim())";
		}
		if (_jmi.isSimpleDate(type)) {
			return "new " + SimpleDate.class.getName() + "(" + MDFObjectUtil.class.getName() + ".convertToDate(" + text + ".trim()).getTime())";
		}
		if (_jmi.isRichText(type)) {
			return MDFInputOutputUtils.class.getName() + ".convertExpressionToRichText(" + text + ")";
		}
		if (_jmi.isEnum(type)) {
			return "((" + _jmi.type(type) + ") getEnumValue(" + _jmi.type(type) + ".class, " + text + ".trim()))";
		}
		if (_jmi.isBigInteger(type) || _jmi.isBigDecimal(type)) {
			return "new " + _jmi.type(type) + "(" + text + ".trim())";
		}
		return _jmi.type(type) + ".valueOf(" + text + ".trim())";
	}
}
