package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.TypedElement;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIIllegalModelException;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;

/**
 * Writes the XMI 1.1 writer of the metamodel, a subclass of XMI11WriterSAX2, and, as the base of
 * GenMMImplXMIReaderSAX2, the rules of the format its reader reads back:
 * <ul>
 * <li>an object is the element P:Class with xmi.id and xmi.uuid, P being the name of the package
 * of the class (namespace org.omg.xmi.namespace.P);</li>
 * <li>a feature has the name mdfGetValue/mdfSetValue know it by. A single data value is the XML
 * attribute of that name, in element mode the element P:Class.feature (Class declaring the
 * feature) with the value as text; multi-valued data values and structs (XMI.field elements) are
 * always such elements, composite children and values of class-typed attributes are nested in
 * one, and references are the XML attribute of space-separated xmi ids or, in element mode,
 * elements holding an element with xmi.idref;</li>
 * <li>a link of a plain association is written once, with the objects holding the end
 * writtenEnd chooses; reading sets that end, and the opposite end follows.</li>
 * </ul>
 */
public class GenMMImplXMIWriterSAX2 extends GenMMInterfaceWriter {
	protected static final String NAMESPACE = "org.omg.xmi.namespace.";

	private static final List<String> COLLECTION_TYPES = Arrays.asList("String", "Boolean", "Integer", "Long", "Float", "Double");

	/** the classes of the metamodel that are generated, in the order of their qualified names */
	protected final List<MofClass> _classes = new ArrayList<MofClass>();

	/** the enumeration types of the data values written */
	protected final Set<EnumerationType> _enums = new LinkedHashSet<EnumerationType>();

	/** the structure types of the attributes written */
	protected final Set<StructureType> _structs = new LinkedHashSet<StructureType>();

	protected final String _javaPackage;

	protected final String _className;

	/** the element whose block within opened last, null when none is open */
	private ModelElement _within;

	public GenMMImplXMIWriterSAX2(GenMM gm, MDFOutermostPackage metamodel, JMIUtil jmi) throws IOException {
		this(gm, metamodel.getRoots(), jmi, "XMIWriterSAX2");
		try {
			generateHeader(XMI11WriterSAX2.class, "java.util.Collection", "java.util.HashMap", "java.util.Map",
					"javax.jmi.reflect.RefObject", "org.xml.sax.SAXException", "org.xml.sax.helpers.AttributesImpl",
					"ru.jallezo.mdf.ext.MDFObject", MDFRichText.class.getName());
			generateForceNSInfo();
			generateGetElementName();
			generateGetValueForEnum();
			generateCollectAttributes();
			generateProcessContentAsElements();
			generateProcessAssociations();
			generateGetMDFRichTextAttributes();
			eblock();
		} finally {
			close();
		}
	}

	/**
	 * Opens the file of the class &lt;outermost package&gt;&lt;suffix&gt;Impl in the impl package of
	 * the outermost package and collects what the reader and the writer handle.
	 */
	protected GenMMImplXMIWriterSAX2(GenMM gm, Collection<?> roots, JMIUtil jmi, String suffix) throws IOException {
		super(gm, jmi.javaClassPackage(outermostPackage(roots, jmi)), className(roots, jmi, suffix) + ".java", jmi);
		_javaPackage = jmi.javaClassPackage(outermostPackage(roots, jmi));
		_className = className(roots, jmi, suffix);
		for (MofClass mc : gm.getAllClasses()) {
			if (!gm.preventGeneration(mc.getContainer())) {
				_classes.add(mc);
			}
		}
		Collections.sort(_classes, (a, b) -> jmi.getQualifiedName(a).compareTo(jmi.getQualifiedName(b)));
		for (MofClass mc : _classes) {
			for (TypedElement f : features(mc)) {
				if (_jmi.isStruct(f.getType()) && !_jmi.isMultiple(f)) {
					_structs.add((StructureType) f.getType());
					for (StructureField field : getFields((StructureType) f.getType())) {
						if (_jmi.isEnum(field.getType())) {
							_enums.add((EnumerationType) field.getType());
						}
					}
				} else if (_jmi.isEnum(f.getType())) {
					_enums.add((EnumerationType) f.getType());
				}
			}
		}
	}

	private static MofPackage outermostPackage(Collection<?> roots, JMIUtil jmi) {
		for (Object root : roots) {
			if (root instanceof MofPackage && jmi.isOutermostPackage((MofPackage) root)) {
				return (MofPackage) root;
			}
		}
		throw new JMIIllegalModelException("the metamodel has no outermost package");
	}

	private static String className(Collection<?> roots, JMIUtil jmi, String suffix) {
		return jmi.nameOfClass(jmi.getName(outermostPackage(roots, jmi)), suffix);
	}

	protected void generateHeader(Class<?> superClass, String... imports) {
		prolog();
		line("package " + _javaPackage + ";");
		println();
		for (String i : imports) {
			line("import " + i + ";");
		}
		println();
		line("public class " + _className + " extends " + superClass.getName());
		sblock();
	}

	/**
	 * The written features declared by mc: its instance-level attributes that are stored and
	 * not internal, and the association ends its objects hold (the opposite ends of the ends
	 * typed by mc) that isWritten accepts.
	 */
	protected List<TypedElement> features(MofClass mc) {
		List<TypedElement> features = new ArrayList<TypedElement>();
		for (Object o : mc.getContents()) {
			if (o instanceof Attribute) {
				Attribute a = (Attribute) o;
				if (!a.isDerived() && ScopeKindEnum.INSTANCE_LEVEL == a.getScope() && !getGenerator().hasTag(a, MDFTag.INTERNAL)) {
					features.add(a);
				}
			}
		}
		for (TypedElement te : _jmi.elementsByType(mc)) {
			if (te instanceof AssociationEnd && isWritten(_jmi.oppositeEnd((AssociationEnd) te))) {
				features.add(_jmi.oppositeEnd((AssociationEnd) te));
			}
		}
		return features;
	}

	/**
	 * Children (the ends opposite a composite end) are written; the composite end itself
	 * follows from the nesting. Of a plain association only writtenEnd is written.
	 */
	private boolean isWritten(AssociationEnd held) {
		Association association = (Association) held.getContainer();
		if (association.isDerived() || AggregationKindEnum.COMPOSITE == held.getAggregation()) {
			return false;
		}
		return isChildren(held) || held == writtenEnd(association);
	}

	/**
	 * The end of a plain association whose values are written: an ordered end first, as only the
	 * end set on reading keeps its order, then one a reference shows.
	 */
	private AssociationEnd writtenEnd(Association association) {
		AssociationEnd written = null;
		int best = -1;
		for (Object o : association.getContents()) {
			if (o instanceof AssociationEnd) {
				AssociationEnd end = (AssociationEnd) o;
				int rank = (_jmi.isList(end) ? 2 : 0) + (_jmi.primaryReferenceTo(end) != null ? 1 : 0);
				if (rank > best) {
					written = end;
					best = rank;
				}
			}
		}
		return written;
	}

	/**
	 * Whether the values of the feature are objects written nested in its element.
	 */
	protected boolean isChildren(TypedElement f) {
		if (f instanceof Attribute) {
			return f.getType() instanceof MofClass;
		}
		return AggregationKindEnum.COMPOSITE == _jmi.oppositeEnd((AssociationEnd) f).getAggregation();
	}

	/**
	 * A data value written as text: not a class or struct. A rich text is its toString() text; its
	 * parts stay in the local rich-text database.
	 */
	protected boolean isText(TypedElement f) {
		Classifier type = f.getType();
		return f instanceof Attribute && type instanceof DataType && !_jmi.isStruct(type);
	}

	/**
	 * The name of the feature in mdfGetValue/mdfSetValue, also its name in XMI.
	 */
	protected String featureName(TypedElement f) {
		return f instanceof AssociationEnd ? getRefName((AssociationEnd) f) : getName(f);
	}

	protected String prefix(MofClass mc) {
		return NameUtil.getId3(getName(mc.getContainer()));
	}

	protected String enumConstant(EnumerationType et, String label) {
		return _jmi.type(et) + "Enum." + NameUtil.getId3(label.toUpperCase());
	}

	/**
	 * Opens the block "if (condition)" for the features of element, closing the block of the
	 * element before; endWithin closes the last one. Elements without features get no block.
	 */
	protected void within(ModelElement element, String condition) {
		if (_within != element) {
			endWithin();
			sif(condition);
			_within = element;
		}
	}

	protected void endWithin() {
		if (_within != null) {
			eif();
			_within = null;
		}
	}

	private void generateForceNSInfo() {
		line("protected String[][] forceNSInfo()");
		sblock();
		line("return new String[][] {");
		Set<String> prefixes = new LinkedHashSet<String>();
		for (MofClass mc : _classes) {
			if (prefixes.add(prefix(mc))) {
				line("\t{ \"" + prefix(mc) + "\", \"" + NAMESPACE + prefix(mc) + "\" },");
			}
		}
		line("};");
		eblock();
	}

	private void generateGetElementName() {
		line("public void getElementName(Class clazz, String[] elements)");
		sblock();
		for (MofClass mc : _classes) {
			if (!mc.isAbstract()) {
				sif("clazz == " + _jmi.type(mc) + ".class");
				line("elements[0] = \"" + NAMESPACE + prefix(mc) + "\";");
				line("elements[1] = \"" + getName(mc) + "\";");
				line("return;");
				eif();
			}
		}
		eblock();
	}

	private void generateGetValueForEnum() {
		line("protected String getValueForEnum(Object value)");
		sblock();
		for (EnumerationType et : _enums) {
			for (Object label : et.getLabels()) {
				line("if (value == " + enumConstant(et, (String) label) + ") return \"" + label + "\";");
			}
		}
		line("return null;");
		eblock();
	}

	/**
	 * Single data values and references as XML attributes; the base class writes them in
	 * attribute mode only.
	 */
	private void generateCollectAttributes() {
		line("protected void collectAttributes(MDFObject mo, AttributesImpl attrs) throws SAXException");
		sblock();
		line("Object value;");
		line("attrs.addAttribute(\"\", \"xmi.uuid\", \"\", \"String\", mo.mdfGetUUID());");
		for (MofClass mc : _classes) {
			for (TypedElement f : features(mc)) {
				String name = featureName(f);
				if (isText(f) && !_jmi.isMultiple(f)) {
					within(mc, "mo instanceof " + _jmi.type(mc));
					line("value = mo.mdfGetValue(\"" + name + "\");");
					line("if (value != null) processString(attrs, \"" + name + "\", " + toText(f.getType(), "value") + ");");
				} else if (f instanceof AssociationEnd && !isChildren(f)) {
					within(mc, "mo instanceof " + _jmi.type(mc));
					if (_jmi.isMultiple(f)) {
						line("processReferenceList(attrs, \"" + name + "\", (Collection) mo.mdfGetValue(\"" + name + "\"));");
					} else {
						line("processReference(attrs, \"" + name + "\", (RefObject) mo.mdfGetValue(\"" + name + "\"));");
					}
				}
			}
		}
		endWithin();
		eblock();
	}

	/**
	 * The elements of the features: those of every mode first, then those of element mode only
	 * (the *AsElement methods of the base class write nothing in attribute mode).
	 */
	private void generateProcessContentAsElements() {
		line("protected void processContentAsElements(MDFObject mo) throws SAXException");
		sblock();
		line("Object value;");
		for (MofClass mc : _classes) {
			String ns = "\"" + NAMESPACE + prefix(mc) + "\"";
			for (TypedElement f : features(mc)) {
				String name = featureName(f);
				String element = ns + ", \"" + getName(mc) + "." + name + "\"";
				String value = "mo.mdfGetValue(\"" + name + "\")";
				if (isChildren(f)) {
					within(mc, "mo instanceof " + _jmi.type(mc));
					if (_jmi.isMultiple(f)) {
						line("processOwnedElements(" + element + ", \"\", (Collection) " + value + ");");
					} else {
						line("processOwnedElement(" + element + ", \"\", (RefObject) " + value + ");");
					}
				} else if (f instanceof AssociationEnd) {
					within(mc, "mo instanceof " + _jmi.type(mc));
					if (_jmi.isMultiple(f)) {
						line("refListValuesAsElements(" + element + ", \"" + getName(f.getType()) + "\", (Collection) " + value + ");");
					} else {
						line("refValueAsElement(" + element + ", \"" + getName(f.getType()) + "\", (RefObject) " + value + ");");
					}
				} else if (_jmi.isStruct(f.getType()) && !_jmi.isMultiple(f)) {
					within(mc, "mo instanceof " + _jmi.type(mc));
					line("value = " + value + ";");
					sif("value != null");
					line("createStartFieldElement(" + element + ", \"\");");
					for (StructureField field : getFields((StructureType) f.getType())) {
						line("processField(" + toText(field.getType(), "((" + _jmi.type(f.getType()) + ") value)." + _jmi.getter(getName(field))) + ");");
					}
					line("createEndFieldElement(" + element + ", \"\");");
					eif();
				} else if (isText(f) && _jmi.isMultiple(f) && COLLECTION_TYPES.contains(simpleType(f))) {
					// the base class writes collections of these types only
					within(mc, "mo instanceof " + _jmi.type(mc));
					line("process" + simpleType(f) + "Collection(" + element + ", \"\", (Collection) " + value + ");");
				} else if (isText(f) && !_jmi.isMultiple(f)) {
					within(mc, "mo instanceof " + _jmi.type(mc));
					line("value = " + value + ";");
					line("if (value != null) stringValueAsElement(" + element + ", " + toText(f.getType(), "value") + ");");
				}
			}
		}
		endWithin();
		eblock();
	}

	/**
	 * Every link is written with the objects holding it (collectAttributes and
	 * processContentAsElements), none as an association element.
	 */
	private void generateProcessAssociations() {
		line("protected void processAssociations() throws SAXException");
		sblock();
		line("// every link is written with the object holding it");
		eblock();
	}

	private void generateGetMDFRichTextAttributes() {
		line("public Map<String, MDFRichText> getMDFRichTextAttributes(MDFObject obj, boolean checkShared) throws SAXException");
		sblock();
		line("Map<String, MDFRichText> result = new HashMap<String, MDFRichText>();");
		line("Object value;");
		for (MofClass mc : _classes) {
			for (TypedElement f : features(mc)) {
				if (f instanceof Attribute && _jmi.isRichText(f.getType()) && !_jmi.isMultiple(f)) {
					within(mc, "obj instanceof " + _jmi.type(mc));
					line("value = obj.mdfGetValue(\"" + featureName(f) + "\");");
					line("if (value != null) result.put(\"" + featureName(f) + "\", (MDFRichText) value);");
				}
			}
		}
		endWithin();
		line("return result;");
		eblock();
	}

	private String simpleType(TypedElement f) {
		String type = _jmi.type(f.getType());
		return type.substring(type.lastIndexOf('.') + 1);
	}

	/**
	 * The text of a data value of the type; expression stands for a value that is not null.
	 */
	private String toText(Classifier type, String expression) {
		if (_jmi.isDate(type)) {
			return MDFObjectUtil.class.getName() + ".convertToString((java.util.Date) " + expression + ")";
		}
		if (_jmi.isSimpleDate(type)) {
			return MDFObjectUtil.class.getName() + ".convertToString((" + SimpleDate.class.getName() + ") " + expression + ")";
		}
		if (_jmi.isEnum(type)) {
			return "getValueForEnum(" + expression + ")";
		}
		return "String.valueOf(" + expression + ")";
	}
}
