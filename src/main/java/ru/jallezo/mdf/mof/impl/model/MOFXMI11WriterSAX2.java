/*
 * Writes the repository as MOF 1.4 XMI 1.1 by reflecting over each object's feature fields.
 * collectAttributes() turns scalars and references into XML attributes. processContentAsElements()
 * writes contents, multiplicities and string lists as child elements. Enum literals and element
 * names mirror the reader's rules, so a written file can be read back.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import javax.jmi.model.MultiplicityType;
import javax.jmi.reflect.RefObject;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;

/**
 * Writes a MOF repository as MOF 1.4 XMI 1.1: data values and references as XML attributes,
 * contents, multiplicities, labels and tag values as feature elements (one element a label or
 * value). Features derived from
 * their opposite are left out.
 */
public class MOFXMI11WriterSAX2 extends XMI11WriterSAX2 {

	static final String NS = "omg.org/mof.Model/1.4";

	protected String[][] forceNSInfo() {
		// Binds the "Model" prefix to NS, giving element names such as Model:Class.
		return new String[][] { { "Model", NS } };
	}

	protected String getValueForEnum(Object enumValue) {
		// This is the inverse of the reader: PUBLIC_VIS is written as "public_vis".
		return ((Enum) enumValue).name().toLowerCase(Locale.ROOT);
	}

	public void getElementName(Class clazz, String[] elements) {
		elements[0] = NS;
		// clazz must be a key of IMPLS; the element name is the MOF name of its implementation.
		elements[1] = MOFXMI11ReaderSAX2.mofName(MOFModelPackageImpl.IMPLS.get(clazz));
	}

	/**
	 * MOF links are written as references of their objects.
	 */
	protected void processAssociations() throws SAXException {
	}

	protected void collectAttributes(MDFObject mo, AttributesImpl attrs) throws SAXException {
		for (Field f : MOFModelElementImpl.features(mo.getClass())) {
			// The feature name is the field name without its leading underscore: "_isChangeable"
			// becomes "isChangeable".
			String feature = f.getName().substring(1);
			Object value = ((MOFModelElementImpl) mo).get(f);
			if (MOFModelElementImpl.isReference(f)) {
				// Contents are skipped here because they are written as nested elements, and
				// derived features are skipped because they follow from their opposite.
				if ("contents".equals(feature) || MOFModelElementImpl.DERIVED.contains(feature)) {
					continue;
				}
				if (value instanceof List) {
					processReferenceList(attrs, feature, (List) value);
				} else {
					processReference(attrs, feature, (RefObject) value);
				}
			} else if (value instanceof Boolean) {
				processBoolean(attrs, feature, (Boolean) value);
			} else if (value instanceof Enum) {
				// Booleans, enums and strings become attributes; null values and other types are
				// not written here.
				processEnum(attrs, feature, getValueForEnum(value));
			} else if (value instanceof String) {
				processString(attrs, feature, (String) value);
			}
		}
	}

	protected void processContentAsElements(MDFObject mo) throws SAXException {
		for (Field f : MOFModelElementImpl.features(mo.getClass())) {
			String feature = f.getName().substring(1);
			// The element is named after the class that declares the field. _contents, declared in
			// MOFNamespaceImpl, gives "Namespace.contents".
			String element = MOFXMI11ReaderSAX2.mofName(f.getDeclaringClass()) + "." + feature;
			Object value = ((MOFModelElementImpl) mo).get(f);
			if ("contents".equals(feature)) {
				processOwnedElements(NS, element, "", (List) value);
			} else if (value instanceof MultiplicityType) {
				MultiplicityType multiplicity = (MultiplicityType) value;
				// The fields are written in the order lower, upper, isOrdered, isUnique, which is
				// the order the reader's getStructObject() expects.
				createStartFieldElement(NS, element, "");
				processField(multiplicity.getLower());
				processField(multiplicity.getUpper());
				processField(multiplicity.isOrdered());
				processField(multiplicity.isUnique());
				createEndFieldElement(NS, element, "");
			} else if (value instanceof List && !MOFModelElementImpl.isReference(f)) {
				processStringCollection(NS, element, "", (List) value);
			}
		}
	}
}
