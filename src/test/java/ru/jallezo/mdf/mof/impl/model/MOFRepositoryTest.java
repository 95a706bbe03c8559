/*
 * Checks the MOF repository's XMI 1.1 input and output. A MOF 1.4 file read by the package's
 * reader and a MOF 1.3 file read by the DOM reader must give the same repository. Unknown elements
 * are skipped by both readers, and a written repository reads back with the same content and XMI
 * ids. describe turns a repository into a map keyed by qualified name, with each value listing the
 * MOF class and every feature. In those values, references appear as qualified names and
 * multiplicities as text, so two repositories compare with one assertEquals.
 */
package ru.jallezo.mdf.mof.impl.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.jmi.model.ModelElement;
import javax.jmi.model.ModelPackage;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Namespace;
import javax.jmi.reflect.RefPackage;

import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11MOF13ReaderDOM;

class MOFRepositoryTest {

	private static final String MM = "src/test/resources/metamodel/";

	static MOFModelPackageImpl read14(InputStream in) throws Exception {
		MOFModelPackageImpl pkg = new MOFModelPackageImpl();
		// try-with-resources on the parameter closes the caller's stream once reading ends.
		try (in) {
			// The file is read into the ModelPackage meta object rather than into the package
			// itself.
			pkg.getXMIReader("1.1").read(in, (RefPackage) pkg.getMetaObject(ModelPackage.class));
		}
		return pkg;
	}

	static MOFModelPackageImpl read13(String file) throws Exception {
		MOFModelPackageImpl pkg = new MOFModelPackageImpl();
		new XMI11MOF13ReaderDOM().read(pkg, file);
		return pkg;
	}

	/**
	 * Every element of the repository by qualified name (with its xmi id if asked): its MOF class and all its
	 * features, elements by qualified name.
	 */
	static TreeMap<String, String> describe(MOFModelPackageImpl pkg, boolean withXmiIds) {
		TreeMap<String, String> result = new TreeMap<String, String>();
		for (MDFObject o : pkg.getUUID2MDFObject().values()) {
			StringBuilder sb = new StringBuilder(o.mdfGetInterfaceClass().getSimpleName());
			for (Field f : MOFModelElementImpl.features(o.getClass())) {
				Object value = ((MOFModelElementImpl) o).get(f);
				List<Object> values = new ArrayList<Object>();
				// Lists stay lists, a single value is wrapped in a one-element list, and null is
				// shown as an empty string.
				for (Object v : value instanceof List ? (List<?>) value : List.of(value == null ? "" : value)) {
					values.add(v instanceof ModelElement ? qname((ModelElement) v) : v instanceof MultiplicityType ? multiplicity((MultiplicityType) v) : v);
				}
				// Features whose name without the leading underscore is in DERIVED are sorted, so
				// only their members, not their order, are compared.
				if (MOFModelElementImpl.DERIVED.contains(f.getName().substring(1))) {
					values.sort(null);
				}
				sb.append(' ').append(f.getName()).append('=').append(values);
			}
			// With withXmiIds the key starts with the element's XMI id, so the comparison also
			// covers the ids.
			result.put((withXmiIds ? o.mdfGenXmiId() + " " : "") + qname((ModelElement) o), sb.toString());
		}
		return result;
	}

	static String multiplicity(MultiplicityType m) {
		// For example, a single required value without flags gives 1..1.
		return m.getLower() + ".." + m.getUpper() + (m.isOrdered() ? " ordered" : "") + (m.isUnique() ? " unique" : "");
	}

	static String qname(ModelElement e) {
		Namespace c = e.getContainer();
		// Recurses up the containers: weight in Item in Tracker gives Tracker.Item.weight.
		return c == null ? e.getName() : qname(c) + "." + e.getName();
	}

	@Test
	void mof14AndMof13FilesGiveTheSameRepository() throws Exception {
		TreeMap<String, String> mof14 = describe(read14(new FileInputStream(MM + "test14.xmi")), false);
		// One attribute is pinned in full before the two repositories are compared as a whole.
		assertEquals("Attribute _name=[weight] _annotation=[] _tag=[Tracker.unit] _type=[Tracker.Float] _scope=[INSTANCE_LEVEL] _visibility=[PUBLIC_VIS]"
				+ " _multiplicity=[1..1] _isChangeable=[true] _isDerived=[false] _initialValue=[] _attributeKind=[] _isVolatile=[false]", mof14.get("Tracker.Item.weight"));
		assertEquals(mof14, describe(read13(MM + "test13.xmi"), false));
	}

	@Test
	void unknownElementsAreSkipped() throws Exception {
		// The same file goes through both readers, including the MOF 1.3 DOM reader.
		for (MOFModelPackageImpl pkg : new MOFModelPackageImpl[] { read14(new FileInputStream(MM + "unknown14.xmi")), read13(MM + "unknown14.xmi") }) {
			TreeMap<String, String> d = describe(pkg, false);
			// Only the package P, its class A, the attribute n and the type String remain.
			assertEquals(List.of("P", "P.A", "P.A.n", "P.String"), new ArrayList<String>(d.keySet()));
			assertTrue(d.get("P.A.n").contains(" _type=[P.String] _scope=[] _visibility=[] _multiplicity=[0..1] "), d.get("P.A.n"));
		}
	}

	@Test
	void writtenRepositoryReadsBackEqual() throws Exception {
		MOFModelPackageImpl pkg = read14(new FileInputStream(MM + "test14.xmi"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pkg.getXMIWriter("1.1").write(out, pkg);
		// XMI ids are included, so the writer must keep the ids the repository already had.
		assertEquals(describe(pkg, true), describe(read14(new ByteArrayInputStream(out.toByteArray())), true));
	}
}
