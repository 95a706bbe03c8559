/*
 * Tests which locks are asked for when a relation between two objects changes. SOURCE and TARGET
 * are exclusive, and the _SHARED values are shared. The locks are read from the relation infos of
 * the generated tracker classes, from the metamodel for an artifact that is no model object, and
 * from hand-built relation infos, whose flags are combined bit by bit.
 */
package com.elredor.generalStore.utilities.mofmodel;

import static com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility.Lock.SOURCE;
import static com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility.Lock.SOURCE_SHARED;
import static com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility.Lock.TARGET;
import static com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility.Lock.TARGET_SHARED;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;


import org.junit.jupiter.api.Test;

import com.elredor.generalStore.model.ICheckoutable;

import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import test.mm.impl.tracker.TrackerPackageImpl;
import test.mm.tracker.Attachment;
import test.mm.tracker.Category;
import test.mm.tracker.Item;
import test.mm.tracker.Project;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.MDFModelBridge;

class MDFAccessUtilityTest {

	@Test
	void locksFollowTheRelationInfosOfTheGeneratedClasses() throws Exception {
		MOFModelPackageImpl mof = new MOFModelPackageImpl();
		((XMI11ReaderSAX2) mof.getXMIReader("1.1")).read(mof, "src/test/resources/metamodel/test14.xmi");
		TrackerPackageImpl repository = new TrackerPackageImpl(null);
		repository.setMetaModel(mof);
		MDFModelBridge bridge = new MDFModelBridge(new MetamodelIdentifier("Tracker", "1.0"), repository);
		Project project = repository.getProject().createProject();
		Item item = repository.getItem().createItem();
		Category category = repository.getCategory().createCategory();
		Attachment attachment = repository.getAttachment().createAttachment();

		// composite: the part exclusively, its owner shared
		assertEquals(EnumSet.of(SOURCE, TARGET_SHARED), MDFAccessUtility.locksForRole(bridge, item, Item.PROJECT));
		// From the project's side, the item is the target. So the item is locked exclusively and
		// the project is locked shared.
		assertEquals(EnumSet.of(TARGET, SOURCE_SHARED), MDFAccessUtility.locksForRelation(bridge, project, item, Project.ITEMS));
		// Seen from the attachment, which is the source, the attachment is locked exclusively and
		// its owning item is locked shared.
		assertEquals(EnumSet.of(SOURCE, TARGET_SHARED), MDFAccessUtility.locksForRelation(bridge, attachment, item, "Attachment.item"));
		// plain: only the end holding the ordered list
		assertEquals(EnumSet.of(SOURCE), MDFAccessUtility.locksForRelation(bridge, item, category, Item.CATEGORIES));
		// The same plain relation, seen from the category. The exclusive lock moves to the item,
		// which is now the target.
		assertEquals(EnumSet.of(TARGET), MDFAccessUtility.locksForRelation(bridge, category, item, Category.CLASSIFIED_ITEMS));

		// an artifact that is no model object: the relation is read from the meta model, order counts
		ICheckoutable row = new ICheckoutable() {
			public boolean isCheckedout() {
				return true;
			}

			public String getObjectClass() {
				return "Item";
			}
		};
		// The role is the same as in the first assertion with a model item, yet here only TARGET
		// is locked.
		assertEquals(EnumSet.of(TARGET), MDFAccessUtility.locksForRole(bridge, row, Item.PROJECT));
	}

	@Test
	void typeOfAndIgnoreForRemoveFlags() {
		TrackerPackageImpl repository = new TrackerPackageImpl(null);
		Item item = repository.getItem().createItem();
		Category category = repository.getCategory().createCategory();

		// A typeOf flag on the target end together with a multiple source end locks the source
		// exclusively and the target shared.
		MDFRelationInfo typeOf = new MDFRelationInfo((short) (MDFRelationInfo.TO_TARGET_IS_TYPE_OF | MDFRelationInfo.TO_SOURCE_IS_MULTIPLE), "typed");
		assertEquals(EnumSet.of(SOURCE, TARGET_SHARED), MDFAccessUtility.locksForRelationInfo(item, category, typeOf));

		MDFRelationInfo ignore = new MDFRelationInfo((short) (MDFRelationInfo.TO_TARGET_IS_COMPOSITE
				| MDFRelationInfo.TO_TARGET_IS_IGNORE_LOCK | MDFRelationInfo.TO_SOURCE_IS_MULTIPLE | MDFRelationInfo.TO_SOURCE_IS_ORDERED), Project.ITEMS);
		// With the ignore-lock flag on the target, the overload without a flag still locks the
		// target shared.
		assertEquals(EnumSet.of(SOURCE, TARGET_SHARED), MDFAccessUtility.locksForRelationInfo(item, category, ignore));
		// Only when the extra argument is true is the shared target lock dropped.
		assertEquals(EnumSet.of(SOURCE), MDFAccessUtility.locksForRelationInfo(item, category, ignore, true));
	}
}
