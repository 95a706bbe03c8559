package ru.jallezo.mdf.mof.impl.model;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jmi.model.MultiplicityType;

import org.xml.sax.Attributes;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFStruct;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * Reads MOF 1.4 metamodels in XMI 1.1: object elements are named by the MOF class ("Model:Class"),
 * feature elements "Model:Class.feature" by the MOF feature name, one element a value of a
 * multi-valued data feature; features may also be XML attributes, references as space-separated
 * ids. Elements of unknown classes or features are
 * skipped with their contents.
 */
public class MOFXMI11ReaderSAX2 extends XMI11ReaderSAX2 {

	/**
	 * The MOF name of a MOF class: MOF&lt;name&gt;Impl.
	 */
	static String mofName(Class<?> implClass) {
		String name = implClass.getSimpleName();
		return name.substring(3, name.length() - 4);
	}

	public void createStateByName(String packageName, String className, Attributes attributes) {
		int dot = className.indexOf('.');
		if (dot < 0) {
			MDFObject object = createMDFObject(packageName, className);
			if (object != null) {
				String id = attributes.getValue("", "xmi.id");
				if (id != null) {
					id2obj.put(id, object);
					object.mdfSetXmiId(id);
				}
				processElementAttributes(object, attributes);
				createElementState(object);
			}
			return;
		}
		MDFObject object = getState().getObject();
		String feature = className.substring(dot + 1);
		Field f = object == null ? null : MOFModelElementImpl.field(object.getClass(), feature);
		if (f == null) {
			return;
		}
		Class<?> type = f.getType();
		if ("contents".equals(feature)) {
			createCompositionState(feature, getCollectionKind(object.getClass(), feature));
		} else if (MOFModelElementImpl.isReference(f)) {
			createRefAsElemState(feature);
		} else if (type == MultiplicityType.class) {
			createStructAttrState(feature, type);
		} else if (type == List.class) {
			createSimpleAttrStringState(false, feature, attributes);
		} else if (type == boolean.class) {
			createSimpleAttrBooleanState(true, feature, attributes);
		} else if (type.isEnum()) {
			createEnumState(feature, attributes, type);
		} else {
			createSimpleAttrStringState(true, feature, attributes);
		}
	}

	public MDFObject createMDFObject(String packageName, String className) {
		for (Map.Entry<Class<?>, Class<?>> e : MOFModelPackageImpl.IMPLS.entrySet()) {
			if (mofName(e.getValue()).equals(className)) {
				return repository.create(e.getKey());
			}
		}
		return null;
	}

	public void processElementAttributes(MDFObject object, Attributes attributes) {
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.getQName(i);
			Field f = MOFModelElementImpl.field(object.getClass(), name);
			if (f == null) {
				continue;
			}
			String value = attributes.getValue(i);
			if (MOFModelElementImpl.isReference(f)) {
				referenceSetting(object, attributes, name);
			} else if (f.getType() == boolean.class) {
				object.mdfSetValue(name, Boolean.valueOf(value.trim()));
			} else if (f.getType().isEnum()) {
				object.mdfSetValue(name, getEnumValue(f.getType(), value));
			} else if (f.getType() == String.class) {
				object.mdfSetValue(name, value);
			}
		}
	}

	/**
	 * Every attribute given names a reference; its ids are linked at the end of the document.
	 */
	public void referenceSetting(MDFObject object, Attributes attributes) {
		for (int i = 0; i < attributes.getLength(); i++) {
			referenceSetting(object, attributes, attributes.getQName(i));
		}
	}

	private void referenceSetting(MDFObject object, Attributes attributes, String name) {
		if (getCollectionKind(object.getClass(), name) == LIST_KIND) {
			deferLinkingList(object, attributes, name);
		} else {
			deferLinkingRef(object, attributes, name);
		}
	}

	/**
	 * LIST_KIND for a multi-valued feature of the MOF class, REF_KIND for any other.
	 */
	public int getCollectionKind(Class eltypeClass, String attributeName) {
		Field f = MOFModelElementImpl.field(eltypeClass, attributeName);
		return f != null && f.getType() == List.class ? LIST_KIND : REF_KIND;
	}

	/**
	 * The fields lower, upper, isOrdered, isUnique of a multiplicity.
	 */
	public MDFStruct getStructObject(Class eltypeClass, List values) {
		return new MOFMultiplicityTypeImpl(Integer.parseInt(((String) values.get(0)).trim()), Integer.parseInt(((String) values.get(1)).trim()),
				Boolean.valueOf(((String) values.get(2)).trim()), Boolean.valueOf(((String) values.get(3)).trim()));
	}

	/**
	 * The MOF literal in lower case names the Java constant, e.g. "public_vis" PUBLIC_VIS.
	 */
	public Object getEnumValue(Class enumClass, String enumName) {
		return Enum.valueOf(enumClass, enumName.trim().toUpperCase(Locale.ROOT));
	}

	/**
	 * MOF links are read as references of their objects; there are no association elements.
	 */
	public Class getAssociationClass(String packageName, String className) {
		return null;
	}

	public boolean processAssociationAttributes(Attributes attributes, Class eltypeClass) {
		return false;
	}
}
