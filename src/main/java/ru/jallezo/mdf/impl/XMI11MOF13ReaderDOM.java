/*
 * Reads in two phases. The first walks XMI.content depth-first: create makes one object per known
 * element and registers its xmi.id. It sets plain values at once, records each reference as an
 * {object, feature, idref} link, and queues data-type type codes and structure fields. After the
 * walk, read resolves the links through id2obj, so an element may refer to one written later. It
 * then gives each queued structure field the first data type whose type code matches. setValue
 * decides per feature whether to add or to set.
 */
package ru.jallezo.mdf.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.model.DirectionKindEnum;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.VisibilityKindEnum;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.Node;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import ru.jallezo.mdf.mof.impl.model.MOFMultiplicityTypeImpl;
import vellavex.log.Log;

/**
 * Reads a MOF 1.3 metamodel written as XMI 1.1 into the MOF repository. A feature may be written as
 * an XML attribute or as a "Model:Type.feature" element; xmi.idref references are set once the
 * whole document is read. A Model:DataType becomes an EnumerationType, a StructureType or a
 * PrimitiveType by its CORBA type code. Elements of unknown kinds are skipped with their contents.
 */
public class XMI11MOF13ReaderDOM {

	/**
	 * Features read as plain values through convert. Any other attribute, such as xmi.id, is
	 * ignored by the attribute loop in create.
	 */
	private static final Set<String> VALUES = new HashSet<>(Arrays.asList("name", "annotation", "isAbstract", "isRoot", "isLeaf",
			"visibility", "isSingleton", "isChangeable", "isDerived", "scope", "aggregation", "isNavigable", "tagId", "values", "labels",
			"value", "attributeKind", "isVolatile", "initialValue", "isAttribute", "direction"));

	/**
	 * Features whose value is one or more xmi.idref ids. They are only recorded in links while
	 * reading.
	 */
	private static final Set<String> REFERENCES = new HashSet<>(Arrays.asList("supertypes", "type", "referencedEnd", "exposedEnd",
			"elements", "importedNamespace", "mofContainerRoot", "mofContainedElement", "containedMofContainers", "mofContainerOwner",
			"mofContainer", "mofContainerOfRoot", "mofContainerOfExcluded"));

	/**
	 * Set by read. create and readTypeCode use it, so they only work during read.
	 */
	private MOFModelPackageImpl pkg;

	/**
	 * Holds only elements that have a non-empty xmi.id. Elements without one cannot be the target
	 * of a link.
	 */
	private final Map<String, MDFObject> id2obj = new HashMap<>();

	// {object, feature, xmi.idref}
	private final List<Object[]> links = new ArrayList<>();

	// {type code kind element, data type}
	private final List<Object[]> dataTypes = new ArrayList<>();

	// {structure field, type code kind element of its type}
	private final List<Object[]> fields = new ArrayList<>();

	private String modelName;
	private String modelVersion;
	private String metaModelName;
	private String metaModelVersion;

	public XMI11MOF13ReaderDOM() {
	}

	public void read(MOFModelPackageImpl pkg, String file) throws Exception {
		this.pkg = pkg;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// This is a standard Xerces parser feature. It stops the parser from fetching the external
		// DTD named in a DOCTYPE.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element root = factory.newDocumentBuilder().parse(new File(file)).getDocumentElement();

		// getElementsByTagName searches the whole tree and the first match is used. An absent
		// xmi.name or xmi.version attribute reads as an empty string.
		Element model = first(root.getElementsByTagName("XMI.model"));
		if (model != null) {
			modelName = model.getAttribute("xmi.name");
			modelVersion = model.getAttribute("xmi.version");
		}
		Element metaModel = first(root.getElementsByTagName("XMI.metamodel"));
		if (metaModel != null) {
			metaModelName = metaModel.getAttribute("xmi.name");
			metaModelVersion = metaModel.getAttribute("xmi.version");
		}

		// Only direct children of the root named XMI.content are walked. Other root children are
		// not read.
		for (Element content : children(root)) {
			if ("XMI.content".equals(content.getTagName())) {
				for (Element e : children(content)) {
					create(e);
				}
			}
		}

		// An idref with no registered object, for example one pointing at a skipped element, is
		// dropped without a warning.
		for (Object[] link : links) {
			MDFObject target = id2obj.get(link[2]);
			if (target != null) {
				setValue((MDFObject) link[0], (String) link[1], target);
			}
		}
		// Runs after every data type is read, so a field may name a type declared later. break
		// keeps the first match: with two data types of the same kind and tcName, the one read
		// first wins.
		for (Object[] field : fields) {
			for (Object[] dataType : dataTypes) {
				if (sameTypeCode((Element) field[1], (Element) dataType[0])) {
					setValue((MDFObject) field[0], "type", dataType[1]);
					break;
				}
			}
		}
	}

	public String getModelName() {
		return modelName;
	}

	public String getModelVersion() {
		return modelVersion;
	}

	public String getMetaModelName() {
		return metaModelName;
	}

	public String getMetaModelVersion() {
		return metaModelVersion;
	}

	private MDFObject create(Element e) {
		String tag = e.getTagName();
		// For "Model:Class" this gives "Class". A tag without a colon has indexOf -1, so the
		// substring starts at 0 and the whole tag is kept.
		String kind = tag.substring(tag.indexOf(':') + 1);
		Class<?> type = typeOf(kind, e);
		// A skipped element's children are not visited, so its contents and ids are neither
		// created nor registered.
		if (type == null) {
			Log.warning("element {0} of an unknown kind is skipped", tag);
			return null;
		}
		MDFObject o = pkg.create(type);
		String id = e.getAttribute("xmi.id");
		if (id.length() > 0) {
			o.mdfSetXmiId(id);
			id2obj.put(id, o);
		}

		NamedNodeMap attributes = e.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node a = attributes.item(i);
			String feature = a.getNodeName();
			if (REFERENCES.contains(feature)) {
				// The attribute form may list several ids: "a1 a2" gives two links for the same
				// feature.
				for (String ref : a.getNodeValue().trim().split("\\s+")) {
					links.add(new Object[] { o, feature, ref });
				}
			} else if (VALUES.contains(feature)) {
				setValue(o, feature, convert(feature, a.getNodeValue()));
			}
		}

		for (Element c : children(e)) {
			// For example, "Model:Class.contents" gives "contents". A tag with no dot is kept
			// whole.
			String feature = c.getTagName().substring(c.getTagName().lastIndexOf('.') + 1);
			if ("contents".equals(feature)) {
				for (Element child : children(c)) {
					// Recurses into contained elements; each created child is added to the owner's
					// contents feature.
					MDFObject contained = create(child);
					if (contained != null) {
						setValue(o, "contents", contained);
					}
				}
			} else if ("multiplicity".equals(feature)) {
				// The first two child texts are parsed as ints and the next two as booleans. Fewer
				// than four children throws IndexOutOfBoundsException, and non-numeric text throws
				// NumberFormatException.
				List<Element> f = children(c);
				setValue(o, feature, new MOFMultiplicityTypeImpl(Integer.parseInt(text(f.get(0))), Integer.parseInt(text(f.get(1))),
						Boolean.parseBoolean(text(f.get(2))), Boolean.parseBoolean(text(f.get(3)))));
			} else if ("typeCode".equals(feature)) {
				// Passes the type-code kind found from the data-type element itself, the same one
				// typeOf used to choose the class.
				readTypeCode(o, typeCodeKind(e));
			} else if (REFERENCES.contains(feature)) {
				for (Element ref : children(c)) {
					links.add(new Object[] { o, feature, ref.getAttribute("xmi.idref") });
				}
			} else if (VALUES.contains(feature)) {
				// Order of precedence: the xmi.value attribute, then the element's own text, then
				// the text of each child element. In the last case a multi-valued feature gets one
				// entry per child.
				if (c.hasAttribute("xmi.value")) {
					setValue(o, feature, convert(feature, c.getAttribute("xmi.value")));
				} else if (children(c).isEmpty()) {
					setValue(o, feature, convert(feature, text(c)));
				} else {
					// values of type any, e.g. <XMI.any xmi.type='string'>value</XMI.any>
					for (Element value : children(c)) {
						setValue(o, feature, convert(feature, text(value)));
					}
				}
			}
		}
		return o;
	}

	/**
	 * The javax.jmi.model interface for an element kind, or null for a kind the model does not
	 * know (e.g. Constraint) and for XMI elements.
	 */
	private Class<?> typeOf(String kind, Element e) {
		// XMI bookkeeping elements inside content, such as extensions, create no object.
		if (kind.startsWith("XMI.")) {
			return null;
		}
		if ("Class".equals(kind)) {
			return MofClass.class;
		}
		if ("Package".equals(kind)) {
			return MofPackage.class;
		}
		// The subtype is chosen before pkg.create, so the object is created with the right
		// interface. A data type with no type code, or with another kind, becomes a PrimitiveType.
		if ("DataType".equals(kind)) {
			Element tc = typeCodeKind(e);
			if (tc != null && "XMI.CorbaTcEnum".equals(tc.getTagName())) {
				return EnumerationType.class;
			}
			if (tc != null && "XMI.CorbaTcStruct".equals(tc.getTagName())) {
				return StructureType.class;
			}
			return PrimitiveType.class;
		}
		try {
			// For example, "Attribute" loads javax.jmi.model.Attribute. Classes that are not
			// ModelElements are rejected like unknown names.
			Class<?> type = Class.forName("javax.jmi.model." + kind);
			return ModelElement.class.isAssignableFrom(type) ? type : null;
		} catch (ClassNotFoundException cnfe) {
			return null;
		}
	}

	/**
	 * The kind element of a data type's type code (XMI.CorbaTcLong, XMI.CorbaTcEnum, ...), or null.
	 */
	private Element typeCodeKind(Element dataType) {
		for (Element c : children(dataType)) {
			// Follows the feature element, then its first child element, then that child's first
			// child element. A missing level skips this child and the search goes on.
			if (c.getTagName().endsWith(".typeCode") && !children(c).isEmpty() && !children(children(c).get(0)).isEmpty()) {
				return children(children(c).get(0)).get(0);
			}
		}
		return null;
	}

	private void readTypeCode(MDFObject dataType, Element tc) {
		if (tc == null) {
			return;
		}
		// Every type code is queued, not only enums and structs, so fields of primitive types can
		// also be matched.
		dataTypes.add(new Object[] { tc, dataType });
		if ("XMI.CorbaTcEnum".equals(tc.getTagName())) {
			for (Element label : children(tc)) {
				// Each label's xmi.tcName is appended in document order.
				setValue(dataType, "labels", label.getAttribute("xmi.tcName"));
			}
		} else if ("XMI.CorbaTcStruct".equals(tc.getTagName())) {
			for (Element f : children(tc)) {
				// Structure fields are built from the type code itself rather than from contents
				// elements. The field's name comes from its xmi.tcName.
				MDFObject field = pkg.create(StructureField.class);
				setValue(field, "name", f.getAttribute("xmi.tcName"));
				setValue(dataType, "contents", field);
				if (!children(f).isEmpty() && !children(children(f).get(0)).isEmpty()) {
					// Queues the kind element of the field's own type code. It is matched in read
					// after all data types are known; a field without one stays untyped.
					fields.add(new Object[] { field, children(children(f).get(0)).get(0) });
				}
			}
		}
	}

	/**
	 * A field's type is the data type whose type code has the same kind and name.
	 */
	private static boolean sameTypeCode(Element a, Element b) {
		// getAttribute gives an empty string when the attribute is absent, so two kinds with the
		// same tag and no tcName also match.
		return a.getTagName().equals(b.getTagName()) && a.getAttribute("xmi.tcName").equals(b.getAttribute("xmi.tcName"));
	}

	private static Object convert(String feature, String value) {
		value = value.trim();
		switch (feature) {
		case "visibility":
			// Locale.ROOT keeps upper-casing independent of the default locale, for example the
			// Turkish dotted i. An unknown literal makes valueOf throw.
			return VisibilityKindEnum.valueOf(value.toUpperCase(Locale.ROOT));
		case "scope":
			return ScopeKindEnum.valueOf(value.toUpperCase(Locale.ROOT));
		case "aggregation":
			return AggregationKindEnum.valueOf(value.toUpperCase(Locale.ROOT));
		case "attributeKind":
			return AttributeKindEnum.valueOf(value.toUpperCase(Locale.ROOT));
		case "direction":
			return DirectionKindEnum.valueOf(value.toUpperCase(Locale.ROOT));
		default:
			// Features starting with "is" become Boolean: only "true", in any case, gives true.
			// All other features stay trimmed strings.
			return feature.startsWith("is") ? (Object) Boolean.valueOf(value) : value;
		}
	}

	/**
	 * Adds to a multi-valued feature, sets a single-valued one.
	 */
	private static void setValue(MDFObject o, String feature, Object value) {
		// A current value that is a Collection is treated as multi-valued and the new value is
		// appended. Otherwise the feature is overwritten.
		Object current = o.mdfGetValue(feature);
		if (current instanceof Collection) {
			((Collection) current).add(value);
		} else {
			o.mdfSetValue(feature, value);
		}
	}

	private static List<Element> children(Node n) {
		List<Element> result = new ArrayList<>();
		// Text, comment and other non-element nodes are skipped, so whitespace between tags is
		// ignored.
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				result.add((Element) c);
			}
		}
		return result;
	}

	private static Element first(NodeList l) {
		return l.getLength() > 0 ? (Element) l.item(0) : null;
	}

	private static String text(Element e) {
		// getTextContent joins the text of all descendants, then surrounding whitespace is
		// trimmed.
		return e.getTextContent().trim();
	}
}
