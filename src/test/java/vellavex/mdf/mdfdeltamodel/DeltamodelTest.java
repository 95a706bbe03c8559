/*
 * Tests the delta model that records which objects were created, changed, given a new UUID or
 * removed since a check-in. A listener registered on a tracker package feeds the delta model. Each
 * test gets a fresh package, delta model and listener from the setup. The stub undo manager reads
 * the shared undoing flag, so a test can mark one change as an undo step. Tests change the model
 * through the package and then read the recorded sets and maps. They also cover clearing,
 * verification against the live package, revision consolidation, cloning and Java serialization.
 */
package vellavex.mdf.mdfdeltamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import test.mm.impl.tracker.TrackerPackageImpl;
import test.mm.tracker.Category;
import test.mm.tracker.Item;
import test.mm.tracker.Project;
import vellavex.mdf.mdfdeltamodel.listener.MDFDeltamodelListener;

class DeltamodelTest {

	private TrackerPackageImpl pkg;

	private MDFDeltamodel dm;

	private MDFDeltamodelListener listener;

	/**
	 * Read by the stub undo manager's isUndoing; recordsChangesSinceCheckIn sets it around one
	 * change to check that undo steps are not recorded.
	 */
	private boolean undoing;

	@BeforeEach
	void registerListener() throws Exception {
		pkg = new TrackerPackageImpl(null);
		// The stub enlists no actions and reports neither redo nor merge, so the undoing flag is
		// the only thing a test can vary.
		pkg.addUndoManager(new MDFUndoManager() {
			public void enlistUndo(MDFUndoableAction action) {
			}

			public boolean isUndoing() {
				return undoing;
			}

			public boolean isRedoing() {
				return false;
			}

			public boolean isMerging() {
				return false;
			}
		});
		dm = new MDFDeltamodel();
		listener = new MDFDeltamodelListener(dm);
		// The same listener is registered for model changes here and for context UUID mapping
		// changes on the next line, so both kinds of event reach the one delta model.
		pkg.registerDelta("delta", listener, false);
		pkg.addMDFContextMappingChangedListener(listener);
	}

	/**
	 * Casts to MDFObjectImpl to reach operations the tracker interfaces do not offer, such as
	 * changing the context UUID, generating an XMI id or deleting in context.
	 */
	private static MDFObjectImpl impl(Object o) {
		return (MDFObjectImpl) o;
	}

	@Test
	void recordsChangesSinceCheckIn() {
		Project project = pkg.getProject().createProject("p");
		Item item = pkg.getItem().createItem();
		Category category = pkg.getCategory().createCategory();
		project.getItems().add(item);
		// Objects created since the last clear count as created; clear then empties every
		// collection, which existContent reports as false.
		assertTrue(dm.containsCreated(project.getUUID()) && dm.containsCreated(item.getUUID()) && dm.existContent());
		dm.clear();
		assertFalse(dm.existContent());

		// After the clear all three objects already existed, so renaming the project, linking the
		// category and changing the item's context UUID mark all three as changed, the category
		// through the link it gained.
		project.setName("q");
		item.getCategories().add(category);
		String oldUUID = item.getUUID();
		impl(item).mdfChangeContextUUID("ctx");
		assertEquals(Set.of(project.getUUID(), item.getUUID(), category.getUUID()), dm.getUUIDsOfChangedObjects());
		// The changed-UUID map is keyed by the UUID before the context change and yields the
		// item's current UUID.
		assertEquals(item.getUUID(), dm.getChangedUUIDMap().get(oldUUID));
		// The category gets an XMI id before it is deleted, so the removed-object data holds a
		// value to compare with.
		impl(category).mdfGenXmiId();
		impl(category).mdfDeleteInContext();
		assertEquals(category.getXMIID(), dm.getObjectDataForRemovedObject(category.getUUID()).getXmiid());

		// Adding r1 and then replacing it by r2 leaves only r2 recorded for ctx.
		pkg.addContextUUIDReplacementFor("ctx", "r1");
		pkg.replaceContextUUIDReplacementFor("ctx", "r1", "r2");
		assertEquals(Set.of("r2"), dm.getContextUUIDToReplacements().get("ctx"));

		dm.clear();
		// A change made while the undo manager reports undoing is not recorded, and a creation
		// after setDisabled is not recorded either, so the model stays empty.
		undoing = true;
		project.setName("undone");
		undoing = false;
		listener.setDisabled();
		pkg.getItem().createItem();
		assertFalse(dm.existContent());
	}

	@Test
	void createdObjectsInTheSameSpan() {
		// Objects created in the same span are not listed as changed when they are edited
		// afterwards; a created object that is then deleted sits in both the created set and the
		// removed data until verifyWithCacheModel checks them against the package.
		Project project = pkg.getProject().createProject("p");
		Item item = pkg.getItem().createItem();
		project.getItems().add(item);
		item.setName("changed after creation");
		impl(item).mdfGenXmiId();
		assertTrue(dm.getUUIDsOfChangedObjects().isEmpty());
		impl(item).mdfDeleteInContext();
		assertTrue(dm.uuidsOfCreatedObjectsContainsKey(item.getUUID()) && dm.uuidToRemovedObjectDataContainsKey(item.getUUID()));

		// Verification drops the deleted item from both collections, keeps the project under its
		// UUID after the context change, and keeps only the replacement key the package still
		// knows, so the unused entry is dropped.
		impl(project).mdfChangeContextUUID("r1");
		pkg.addContextUUIDReplacementFor("ctx", "r1");
		dm.addToContextUUIDToReplacements("unused", "r9");
		dm.verifyWithCacheModel(pkg);
		assertEquals(Set.of(project.getUUID()), dm.getUUIDsOfCreatedObjects());
		assertTrue(dm.getUUIDToRemovedObjectData().isEmpty());
		assertEquals(Set.of("ctx"), dm.getContextUUIDToReplacements().keySet());

		// an object that gets its first UUID after the check-in is a new one
		dm.clear();
		// Clearing the UUID first makes the next assignment a first assignment, which the listener
		// records as a creation.
		impl(project).mdfInternalSetUUID(null);
		impl(project).mdfInternalSetUUID("fresh");
		assertTrue(dm.containsCreated("fresh"));
	}

	@Test
	void lockingThreadKeepsRecording() {
		Project project = pkg.getProject().createProject("p");
		dm.clear();
		// A change made by the thread that holds the delta model lock is still recorded; the
		// preemptive timeout turns a self-deadlock into a test failure instead of a hung run.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> dm.runWithLockedDeltaModel(() -> {
			project.setName("q");
			return null;
		}));
		assertTrue(dm.uuidsOfChangedObjectsContainsKey(project.getUUID()));
	}

	@Test
	void copiesKeepTheContent() throws Exception {
		// Two created UUIDs carry relative revision suffixes ~2 and ~5; consolidation renumbers
		// them in order from 1, so ~2 becomes ~1 and ~5 becomes ~2, and the live item carrying ~5
		// is renamed to ~2.
		dm.addToCreatedObjectsCollection("o@~2");
		dm.addToCreatedObjectsCollection("o@~5");
		dm.addToChangedObjectsCollection("c");
		dm.addChangedUUIDMap("a", "b");
		dm.addToContextUUIDToReplacements("ctx", "r1");
		// Disabled so that creating the item and setting its UUID add no entries of their own.
		listener.setDisabled();
		Item item = pkg.getItem().createItem();
		impl(item).mdfInternalSetUUID("o@~5");
		dm.consolidateRelativeRevisions(pkg);
		assertEquals(Set.of("o@~1", "o@~2"), dm.getUUIDsOfCreatedObjects());
		assertEquals("o@~2", item.getUUID());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(dm);
		}
		MDFDeltamodel read = (MDFDeltamodel) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// The clone and the deserialized copy must each carry every collection, including the
		// reverse view of the changed-UUID map.
		for (MDFDeltamodel copy : new MDFDeltamodel[] { dm.clone(), read }) {
			assertEquals(dm.getUUIDsOfCreatedObjects(), copy.getUUIDsOfCreatedObjects());
			assertEquals(Set.of("c"), copy.getUUIDsOfChangedObjects());
			assertEquals("a", copy.getChangedUUIDMapNewToOld().get("b"));
			assertEquals(Set.of("r1"), copy.getContextUUIDToReplacements().get("ctx"));
		}
		dm.addChangedUUIDMap("b", "d"); // renamed a second time
		// Chained renames collapse: a to b and then b to d leaves a single entry, with d mapped
		// back to the original a.
		assertEquals(Map.of("d", "a"), dm.getChangedUUIDMapNewToOld());
	}
}
