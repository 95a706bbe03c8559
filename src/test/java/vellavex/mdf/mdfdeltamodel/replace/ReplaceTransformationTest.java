/*
 * Tests the replace transformation, which packs a sub-model into a binary wrapper and writes it
 * into another repository, either replacing the counterpart found there or adding a new object,
 * and which can revert the result. The file also tests reusing an object from a history repository
 * and pruning relations. The setup builds a project with two items, an attachment and a category
 * in a source package. That package uses a metamodel that is read once. copyOfSource clones the
 * model through the package's model cache serialization, so the target repository holds the same
 * UUIDs. The tests then compare names, UUIDs, XMI ids and delta model contents on the receiving
 * side.
 */
package vellavex.mdf.mdfdeltamodel.replace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.SerializationEnvironment;
import ru.jallezo.mdf.impl.XMI11MOF13ReaderDOM;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import test.mm.impl.tracker.TrackerPackageImpl;
import test.mm.tracker.Attachment;
import test.mm.tracker.Category;
import test.mm.tracker.Item;
import test.mm.tracker.Project;
import vellavex.deltamodel.IDeltamodelTransformation.OpenAssociationInfo;
import vellavex.deltamodel.data.BinaryModelWrapper;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.mdfdeltamodel.MDFDeltamodel;
import vellavex.utilities.status.IResultStatus;

class ReplaceTransformationTest {

	/**
	 * Static, and filled only while still null in the setup, so the metamodel XMI is read once for
	 * all tests of the class.
	 */
	private static MOFModelPackageImpl metamodel;

	private TrackerPackageImpl source;

	private Project project;

	private Item item;

	private Category category;

	@BeforeEach
	void createModel() throws Exception {
		if (metamodel == null) {
			metamodel = new MOFModelPackageImpl();
			new XMI11MOF13ReaderDOM().read(metamodel, "src/test/resources/metamodel/test14.xmi");
		}
		source = newPackage();
		project = source.getProject().createProject("p");
		item = source.getItem().createItem();
		item.setName("old");
		((MDFObjectImpl) project).mdfGenXmiId();
		((MDFObjectImpl) item).mdfGenXmiId();
		project.getItems().add(item);
		project.getItems().add(source.getItem().createItem());
		Attachment attachment = source.getAttachment().createAttachment();
		item.getAttachments().add(attachment);
		category = source.getCategory().createCategory();
		item.getCategories().add(category);
	}

	private static TrackerPackageImpl newPackage() {
		TrackerPackageImpl pkg = new TrackerPackageImpl(null);
		pkg.setMetaModel(metamodel);
		return pkg;
	}

	/** A second repository holding the same model, read from the model cache of the first. */
	private TrackerPackageImpl copyOfSource() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// The model cache form is written into the object stream; readModel in the fresh
			// package rebuilds the same objects with the same UUIDs from those bytes.
			source.writeModel(out, new SerializationEnvironment());
		}
		TrackerPackageImpl copy = newPackage();
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			copy.<RuntimeException> readModel(in, null);
		}
		return copy;
	}

	@Test
	void replacesAndRevertsSubModelInAnotherRepository() throws Exception {
		TrackerPackageImpl target = copyOfSource();
		// The rename happens after the copy, so the target still holds "old" while the wrapper
		// carries "new".
		item.setName("new");
		BinaryModelWrapper wrapper = MDFDeltaModelReplaceTransformationWrapper.createBinaryModelWrapperOfSubModelRegardingTypeOfEnds(item, false)
				.getValue1();
		// The item's link to the category reaches outside the wrapped sub-model, so the wrapper
		// keeps it as an open association of source UUID, role name and target UUID.
		OpenAssociationInfo open = wrapper.getOpenAssociations().iterator().next();
		assertEquals(Arrays.asList(item.getUUID(), Item.CATEGORIES, category.getUUID()),
				Arrays.asList(open.getSourceUUID(), open.getRoleName(), open.getTargetUUID()));

		// The project is looked up before the replacement, so the same target project can be
		// checked after the item below it is replaced.
		Project targetProject = (Project) target.getElementByUUID(project.getUUID());
		IResultStatus<BinaryModelWrapper> replaced = MDFDeltaModelReplaceTransformationWrapper.createCompatibleBinaryModelWrapper(wrapper,
				target.getElementByUUID(item.getUUID()), target, new HashMap<>(), true);
		assertTrue(replaced.isOK(), replaced.getMessage());
		// The replacement takes the old item's place at index 0 with the source UUID, the new name
		// and its one attachment, and the open association is resolved to the target's own
		// category.
		Item copy = targetProject.getItems().get(0);
		assertEquals(Arrays.asList("new", item.getUUID(), 1), Arrays.asList(copy.getName(), copy.getUUID(), copy.getAttachments().size()));
		assertEquals(target.getElementByUUID(category.getUUID()), copy.getCategories().get(0));
		// In the delta model the replacement shows as changes to the item and its project, with
		// nothing created and nothing removed.
		MDFDeltamodel delta = (MDFDeltamodel) replaced.getResult().getDeltaModel();
		assertTrue(delta.getUUIDsOfChangedObjects().containsAll(Set.of(copy.getUUID(), project.getUUID())));
		assertTrue(delta.getUUIDToRemovedObjectData().isEmpty() && delta.getUUIDsOfCreatedObjects().isEmpty());

		// Reverting restores the old name under the same UUID at the same position.
		assertTrue(MDFDeltaModelReplaceTransformationWrapper.revert(replaced.getResult(), target, copy).isOK());
		Item reverted = targetProject.getItems().get(0);
		assertEquals(Arrays.asList("old", item.getUUID()), Arrays.asList(reverted.getName(), reverted.getUUID()));

		// into a repository without the target of the open association: a new root and a warning
		TrackerPackageImpl empty = newPackage();
		IResultStatus<BinaryModelWrapper> added = MDFDeltaModelReplaceTransformationWrapper.createCompatibleBinaryModelWrapper(wrapper, null,
				empty, new HashMap<>(), true);
		assertEquals(IStatus.WARNING, added.getSeverity());
		// With null as the object to replace, the item is added and found by its source UUID; its
		// category link could not be resolved, so it has no categories.
		Item root = (Item) empty.getElementByUUID(item.getUUID());
		assertEquals(Arrays.asList("new", 0), Arrays.asList(root.getName(), root.getCategories().size()));

		// a whole project into a new repository: the copies carry their sources' xmi ids
		for (int k = 0; k < 6; k++) {
			source.getLabel().createLabel("l" + k, List.of(), List.of()).setProject(project);
		}
		for (MDFObject o : source.getUUID2MDFObject().values()) {
			((MDFObjectImpl) o).mdfGenXmiId();
		}
		TrackerPackageImpl other = newPackage();
		MDFDeltaModelReplaceTransformationWrapper.createCompatibleBinaryModelWrapper(
				MDFDeltaModelReplaceTransformationWrapper.createBinaryModelWrapperOfSubModelRegardingTypeOfEnds(project, false).getValue1(), null, other,
				new HashMap<>(), true);
		// Two sorted maps from UUID to XMI id, one built from the copies and one from the source
		// objects with the same UUIDs, must be equal.
		Map<String, String> expected = new TreeMap<String, String>(), actual = new TreeMap<String, String>();
		for (MDFObject o : other.getUUID2MDFObject().values()) {
			actual.put(o.getUUID(), o.getXMIID());
			expected.put(o.getUUID(), source.getElementByUUID(o.getUUID()).getXMIID());
		}
		assertEquals(expected, actual);
	}

	@Test
	void reusesObjectFromHistory() throws Exception {
		// The wrapper is built from the item in the history copy, with true as the second argument
		// unlike the other calls, and brought into a fresh repository under a new parent.
		TrackerPackageImpl history = copyOfSource();
		Item historic = (Item) history.getElementByUUID(item.getUUID());
		BinaryModelWrapper wrapper = MDFDeltaModelReplaceTransformationWrapper.createBinaryModelWrapperOfSubModelRegardingTypeOfEnds(historic, true)
				.getValue1();
		TrackerPackageImpl current = newPackage();
		Project parent = current.getProject().createProject("current");
		((MDFObjectImpl) parent).mdfGenXmiId();

		IResultStatus<BinaryModelWrapper> status = new ReuseFromHistoryMDFDeltaModelTransformation(current, history, historic, historic)
				.createCompatibleBinaryModelWrapper(wrapper, parent, new HashMap<>(), true);
		assertTrue(status.isOK(), status.getMessage());
		// The reused item keeps its historic UUID and name but gets a fresh XMI id that differs
		// from the parent's and is unknown in the history, and the delta model records it as
		// created.
		Item reused = (Item) current.getElementByUUID(historic.getUUID());
		assertEquals("old", reused.getName());
		assertNotEquals(parent.getXMIID(), reused.getXMIID());
		assertNull(history.getElementByXmiId(reused.getXMIID()));
		assertTrue(((MDFDeltamodel) status.getResult().getDeltaModel()).containsCreated(reused.getUUID()));
		// The parent's first item entry is a proxy that carries the historic UUID.
		assertEquals(historic.getUUID(), ((AbstractMDFObjectProxy) ((List<?>) parent.getItems()).get(0)).getUuid());
	}

	@Test
	void prunesRelationsMissingInSource() {
		// The relation wrapper records only the link to the first category and the project link,
		// so the second category and the attachment are removed while those two links stay.
		item.getCategories().add(source.getCategory().createCategory());
		MDFReplaceTransformationRelationWrapper edges = new MDFReplaceTransformationRelationWrapper(item, Item.CATEGORIES, category);
		edges.addRelation2Target(Item.PROJECT, project);
		DeleteDeletedRelationsHandler.deleteDeletedRelations(Arrays.asList(edges), Arrays.<MDFObject> asList(item));
		assertEquals(Arrays.asList(category), item.getCategories());
		assertEquals(project, item.getProject());
		assertTrue(item.getAttachments().isEmpty());
	}
}
