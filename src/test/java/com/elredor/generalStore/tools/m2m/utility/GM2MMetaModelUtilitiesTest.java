/*
 * Reads the test metamodel from XMI into a MOF package, attaches it to a tracker repository and
 * wraps that in a bridge. It then checks the name-based lookups of the shared metamodel utilities
 * for known classes and for an unknown name.
 */
package com.elredor.generalStore.tools.m2m.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.jmi.model.ModelElement;

import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import test.mm.impl.tracker.TrackerPackageImpl;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.MDFModelBridge;

class GM2MMetaModelUtilitiesTest {

	/**
	 * Casts each element to ModelElement and collects the names into a set, so order and
	 * duplicates do not matter.
	 */
	private static Set<String> names(Iterable<?> elements) {
		Set<String> names = new HashSet<String>();
		for (Object element : elements) {
			names.add(((ModelElement) element).getName());
		}
		return names;
	}

	@Test
	void looksUpClassesByNameInTheBridgesMetaModel() throws Exception {
		MOFModelPackageImpl mof = new MOFModelPackageImpl();
		((XMI11ReaderSAX2) mof.getXMIReader("1.1")).read(mof, "src/test/resources/metamodel/test14.xmi");
		TrackerPackageImpl repository = new TrackerPackageImpl(null);
		repository.setMetaModel(mof);
		MDFModelBridge bridge = new MDFModelBridge(new MetamodelIdentifier("Tracker", "1.0"), repository);
		GM2MMetaModelUtilities utilities = GM2MMetaModelUtilities.getGM2MMetaModelUtilities();
		// The utilities instance comes from a static getter, so it is cleared before the lookups.
		utilities.clear();

		assertEquals("Item", utilities.getMofClass("Item", bridge).getName());
		// The set of super classes includes the class itself.
		assertEquals(new HashSet<String>(Arrays.asList("Item", "NamedElement")), names(utilities.getAllSuperMofClasses("Item", bridge)));
		// The order counts here. UUID and XMIID come first, then the attributes of Item, and the
		// inherited name comes last.
		assertEquals(Arrays.asList("UUID", "XMIID", "done", "count", "size", "weight", "price", "dueDate", "notes", "keywords", "priority", "name"),
				utilities.getAttributeNameListForClassifierName("Item", bridge));
		assertEquals(Collections.singleton("name"), names(utilities.getAttributeListForClassifierName("Project", bridge)));
		assertEquals(new HashSet<String>(Arrays.asList("project", "attachments", "categories")), utilities.getRoleNamesForClassifierName("Item", bridge));
		// With project and attachments passed in and the flag true, only categories remains,
		// qualified with the class name.
		assertEquals(Collections.singleton("Item.categories"),
				utilities.getRoleNamesForClassifierName("Item", bridge, Arrays.asList("project", "attachments"), true));
		assertEquals("classifiedItems", utilities.getReferenceForRoleNameAndClassifier("Category", "classifiedItems", bridge).getName());
		// A role that Category does not have gives null instead of an exception.
		assertNull(utilities.getReferenceForRoleNameAndClassifier("Category", "items", bridge));
		assertEquals("Tracker", utilities.getNameOfContainer("Item", bridge));

		assertNull(utilities.getMofClass("Unknown", bridge));
		assertTrue(utilities.getAllSuperMofClasses("Unknown", bridge).isEmpty());
		// Even an unknown class gets the UUID and XMIID names. Its container name is empty, and
		// its other lookups give null or empty results.
		assertEquals(Arrays.asList("UUID", "XMIID"), utilities.getAttributeNameListForClassifierName("Unknown", bridge));
		assertTrue(utilities.getRoleNamesForClassifierName("Unknown", bridge).isEmpty());
		assertEquals("", utilities.getNameOfContainer("Unknown", bridge));
	}
}
