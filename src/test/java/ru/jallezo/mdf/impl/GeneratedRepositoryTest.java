/*
 * Exercises a repository generated from the test metamodel: creating and linking objects, lookups
 * by UUID and XMI id, deletion, cloning, XMI 1.1 round trips in attribute and element mode, undo
 * and redo of list and set changes, and the writeModel/readModel cache file. model builds the same
 * sample repository on every call. describe reduces a repository to a sorted map from UUID to a
 * text of interface, XMI id and feature values, so two repositories compare with one assertEquals.
 * read parses XMI into a fresh package and checks its root count.
 */
package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import javax.jmi.reflect.RefPackage;

import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.ext.MDFObject;
import test.mm.impl.tracker.TrackerPackageImpl;
import test.mm.tracker.Attachment;
import test.mm.tracker.Category;
import test.mm.tracker.Item;
import test.mm.tracker.Label;
import test.mm.tracker.PriorityEnum;
import test.mm.tracker.Project;

class GeneratedRepositoryTest {

	/** A project with two items, each with notes and an attachment, two categories linked to the first item, and a label. */
	private static TrackerPackageImpl model() {
		TrackerPackageImpl pkg = new TrackerPackageImpl(null);
		Project project = pkg.getProject().createProject("p");
		Category c1 = pkg.getCategory().createCategory("c1");
		Category c2 = pkg.getCategory().createCategory("c2");
		// k = 0 gives done true, count 3, priority HIGH; k = 1 gives done false, count 4, LOW. The
		// size exceeds Integer.MAX_VALUE, so a long value must survive the round trips.
		for (int k = 0; k < 2; k++) {
			Item item = pkg.getItem().createItem();
			item.setName("i" + k);
			item.setDone(k == 0);
			item.setCount(3 + k);
			item.setSize(5000000000L + k);
			item.setWeight(1.5f + k);
			item.setPrice(2.25 + k);
			item.setDueDate(new Date(1700000000000L + k * 1000L));
			item.setPriority(k == 0 ? PriorityEnum.HIGH : PriorityEnum.LOW);
			// The text contains < and &, which the XMI writer has to escape for the read-back to
			// match.
			item.setNotes(new MDFRichText("n<" + k + " & m", "rt" + k, "_f" + k, "cs" + k));
			project.getItems().add(item);
			Attachment attachment = pkg.getAttachment().createAttachment();
			attachment.setComment("a" + k);
			item.getAttachments().add(attachment);
		}
		Item first = project.getItems().get(0);
		// c2 is added before c1, so the test can read get(0) as c2 only if the reference keeps
		// insertion order.
		first.getCategories().add(c2);
		first.getCategories().add(c1);
		// A label with two aliases and no tags, later used for the clone and the undo checks.
		pkg.getLabel().createLabel("l", List.of("x", "y"), List.of()).setProject(project);
		return pkg;
	}

	/** Every object by UUID: its interface, xmi id and the values of its metamodel features. */
	private static TreeMap<String, String> describe(MDFOutermostPackageImpl pkg) throws Exception {
		TreeMap<String, String> result = new TreeMap<String, String>();
		for (MDFObject o : pkg.getUUID2MDFObject().values()) {
			// The XMI id is part of the description, so a read-back package must keep the ids the
			// writer produced.
			StringBuilder sb = new StringBuilder(o.mdfGetInterfaceClass().getSimpleName() + " " + ((MDFObjectImpl) o).getXMIID());
			TreeMap<String, Object> values = new TreeMap<String, Object>();
			for (Method m : o.mdfGetInterfaceClass().getMethods()) {
				// Only parameterless methods declared by the generated tracker interfaces are
				// read, so getters inherited from reflective or MDF interfaces stay out.
				if (m.getDeclaringClass().getPackage() == Item.class.getPackage() && m.getParameterCount() == 0) {
					Object v = m.invoke(o);
					List<Object> list = new ArrayList<Object>();
					// Single values are wrapped in a one-element list, with null shown as "-";
					// objects become UUIDs and dates become milliseconds, so values compare across
					// packages without object identity.
					for (Object e : v instanceof Collection ? (Collection<?>) v : List.of(v == null ? "-" : v)) {
						list.add(e instanceof MDFObject ? ((MDFObject) e).mdfGetUUID() : e instanceof Date ? ((Date) e).getTime() : e);
					}
					// Values are keyed by method name in a TreeMap, so the unspecified order of
					// getMethods does not matter.
					values.put(m.getName(), list);
				}
			}
			// Keyed by UUID, so the comparison also requires the readers to restore each object's
			// UUID.
			result.put(o.mdfGetUUID(), sb.append(values).toString());
		}
		return result;
	}

	private static TrackerPackageImpl read(byte[] xmi) {
		TrackerPackageImpl pkg = new TrackerPackageImpl(null);
		Collection<?> roots = ((XMI11ReaderSAX2) pkg.getXMIReader("1.1")).read(new ByteArrayInputStream(xmi), (RefPackage) pkg);
		assertEquals(3, roots.size()); // the project and the two categories
		return pkg;
	}

	@Test
	void createLinkFindDeleteAndXmiRoundTrip() throws Exception {
		TrackerPackageImpl pkg = model();
		Project project = null;
		// The project is picked out among the roots; the other two roots are the categories.
		for (MDFObject root : pkg.getRoots()) {
			if (root instanceof Project) {
				project = (Project) root;
			}
		}
		assertEquals(3, pkg.getRoots().size());
		Item first = project.getItems().get(0);
		Category c2 = first.getCategories().get(0);
		assertEquals("c2", c2.getName());
		assertTrue(c2.getClassifiedItems().contains(first));
		assertSame(project, first.getProject());
		Attachment attachment = first.getAttachments().iterator().next();
		assertSame(first, attachment.getItem());
		assertSame(first, pkg.getElementByUUID(first.mdfGetUUID()));
		assertSame(attachment, pkg.getElementByXmiId(attachment.mdfGenXmiId()));
		assertTrue(c2.getFeatured().add(first)); // its opposite end has no Reference

		// XMI 1.1 in attribute mode and in element mode, each read back by a new package
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((XMI11WriterSAX2) pkg.getXMIWriter("1.1")).write(out, (RefPackage) pkg);
		TreeMap<String, String> before = describe(pkg); // with the xmi ids the writer gave
		assertEquals(before, describe(read(out.toByteArray())));
		// A writer is taken from the package and switched to element mode; its output is set on
		// the document writer directly and processModel is called on the roots instead of write.
		XMI11WriterSAX2 writer = (XMI11WriterSAX2) pkg.getXMIWriter("1.1");
		writer.setAttrKey(XMI11WriterSAX2.ATTR_AS_ELEMENT);
		out = new ByteArrayOutputStream();
		Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		writer.getDw().setOutput(w);
		writer.processModel(pkg.getRoots());
		// The OutputStreamWriter buffers, so without the flush the bytes below could be
		// incomplete.
		w.flush();
		// An element name such as Item.count shows that element mode was actually used.
		assertTrue(out.toString("UTF-8").contains("Item.count"));
		assertEquals(before, describe(read(out.toByteArray())));

		// deleting an item takes its attachment and its links with it
		first.mdfDeleteInContext();
		assertNull(pkg.getElementByUUID(first.mdfGetUUID()));
		assertNull(pkg.getElementByUUID(attachment.mdfGetUUID()));
		assertEquals(1, project.getItems().size());
		assertFalse(c2.getClassifiedItems().contains(first));

		// a clone carries the values of a multi-valued attribute
		MDFObjectImpl label = (MDFObjectImpl) pkg.getLabel().refAllOfType().iterator().next();
		// The clone is made in the same package; only its multi-valued aliases are checked.
		assertEquals(List.of("x", "y"), ((Label) label.mdfClone(true, false, false, false, false, (String) null, null, null, pkg)).getAliases());
	}

	@Test
	void undoAndRedoOfListAndSetChanges() throws Exception {
		TrackerPackageImpl pkg = model();
		Label label = (Label) pkg.getLabel().refAllOfType().iterator().next();
		Project project = label.getProject();
		// A copy, because getItems is live and changes below.
		List<Item> items = new ArrayList<Item>(project.getItems());
		Item item = pkg.getItem().createItem();
		// Attached before the four changes, so each of them is enlisted on the stack.
		RepositoryJobsTest.UndoStack undo = new RepositoryJobsTest.UndoStack();
		pkg.addUndoManager(undo);
		label.getAliases().add("hot");
		project.getItems().add(item);
		label.getAliases().remove(0);
		project.getItems().remove(0);
		// states.get(k) is the state after k changes: 0 the start, 1 with hot appended, 2 with the
		// new item appended, 3 without the first alias, 4 without the first item.
		List<List<?>> states = List.of(List.of(List.of("x", "y"), items), List.of(List.of("x", "y", "hot"), items),
				List.of(List.of("x", "y", "hot"), List.of(items.get(0), items.get(1), item)),
				List.of(List.of("y", "hot"), List.of(items.get(0), items.get(1), item)), List.of(List.of("y", "hot"), List.of(items.get(1), item)));
		// Undoing from the last change down, each step must give state k; e.g. the first undo
		// brings back items.get(0), giving state 3.
		for (int k = 3; k >= 0; k--) {
			undo.undo();
			assertEquals(states.get(k), List.of(label.getAliases(), project.getItems()));
		}
		// Redo replays the changes in order, from state 1 up to state 4.
		for (int k = 1; k <= 4; k++) {
			undo.redo();
			assertEquals(states.get(k), List.of(label.getAliases(), project.getItems()));
		}
		label.getTags().add("feeding"); // an unordered attribute
		label.getTags().remove("feeding");
		// The first undo reverses the removal, bringing feeding back; the next undo and the redo
		// then remove and re-add it.
		undo.undo();
		assertEquals(List.of("feeding"), List.copyOf(label.getTags()));
		undo.undo();
		undo.redo();
		assertEquals(List.of("feeding"), List.copyOf(label.getTags()));
	}

	@Test
	void writeModelAndReadModelRoundTrip() throws Exception {
		TrackerPackageImpl pkg = model();
		// The file is deleted at the end only when all assertions pass.
		File file = Files.createTempFile("tracker", ".cache").toFile();
		pkg.writeModel(file, new MDFOutermostPackageImpl.SerializationEnvironment("model-uuid", false));
		TrackerPackageImpl copy = new TrackerPackageImpl(null);
		// readModel reports success with true.
		assertTrue(copy.readModel(file, null));
		assertEquals(describe(pkg), describe(copy));
		file.delete();
	}
}
