/*
 * Tests XMI export and import. MDFXMIWriter writes a model to a plain XMI file or to a zip
 * archive, optionally limited to a selection or interrupted, and MDFXMIFileReader reads either
 * form back into a new repository. Before all tests an OSGi framework is started and a metamodel
 * factory named "Tracker" with an empty version is registered. This lets BridgeFactoryHelper
 * create repositories and gives the reader a factory for the metamodel named in a file; the
 * registration is removed after the tests. newModel builds the test model. The tests check the
 * written text, the archive entries and the objects read back, and they edit the XMI to provoke a
 * log notice, a failed status and an exception.
 */
package vellavex.mdf.xmisynchronize;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import almeRel.CheckoutStatusObject;
import almeRel.RichTextUtil;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.MDFRichTextLocalDataBaseManager;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import test.mm.impl.tracker.TrackerPackageImpl;
import test.mm.tracker.Item;
import test.mm.tracker.PriorityEnum;
import test.mm.tracker.Project;
import test.mm.tracker.TrackerPackage;
import vellavex.mdf.Equinox;
import vellavex.mmregistry.IMetamodelFactory;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;
import vellavex.utilities.status.IResultStatus;

class XMIFileJobsTest {

	private static BundleContext context;

	private static ServiceRegistration<IMetamodelFactory> registration;

	@TempDir
	static Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		// The workspace property points at a fresh temporary directory and is set before the
		// framework starts.
		System.setProperty("mdf.workspace", Files.createTempDirectory("mdf-ws").toString());
		context = Equinox.start();
		MOFModelPackageImpl mof = new MOFModelPackageImpl();
		((XMI11ReaderSAX2) mof.getXMIReader("1.1")).read(mof, "src/test/resources/metamodel/test14.xmi");
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(MetamodelIdentifier.NAME, "Tracker");
		properties.put(MetamodelIdentifier.VERSION, "");
		// The factory creates a tracker package on the metamodel just read; the name and empty
		// version match the identifier that newModel passes to the bridge.
		registration = context.registerService(IMetamodelFactory.class, () -> {
			TrackerPackageImpl extent = new TrackerPackageImpl(null);
			extent.setMetaModel(mof);
			return extent;
		}, properties);
	}

	@AfterAll
	static void tearDown() {
		registration.unregister();
	}

	/**
	 * A project with two items; the second has a rich text and is not checked out. The package
	 * has a branch and a context replacement.
	 */
	private static Project newModel() {
		MDFOutermostPackage extent = BridgeFactoryHelper.createBridge(context, new MetamodelIdentifier("Tracker", ""), true).getGenericExtend();
		// The test takes the first root of the new extent as its project.
		Project project = (Project) extent.getRoots().iterator().next();
		// The name holds characters that XML must escape, which the write test checks in the
		// output.
		project.setName("P & <q>");
		for (int i = 1; i <= 2; i++) {
			Item item = ((TrackerPackage) extent).getItem().createItem();
			item.setName("I" + i);
			item.setCount(i);
			// Due dates are i whole days after the epoch in milliseconds, for example 172800000
			// for the second item.
			item.setDueDate(new Date(86400000L * i));
			item.setPriority(PriorityEnum.HIGH);
			project.getItems().add(item);
		}
		// The rich text is attached to the extent and stored before it is assigned, so its UUID
		// and content can be looked up after reading.
		MDFRichText notes = RichTextUtil.parseRichTextSimple("some notes");
		notes.setOutermostPackage(extent);
		notes.storeMDFRichText();
		Item second = project.getItems().get(1);
		second.setNotes(notes);
		((CheckoutStatusObject) second).setCheckoutStatus(false);
		// The branch and the context replacement are stored on the package, and the read test
		// expects both to come back.
		extent.addBranchUuid2Name("B-1", "main");
		extent.addContextUUIDReplacementFor("C-1", "C-2");
		return project;
	}

	private static String uuid(Object object) {
		return ((MDFObject) object).getUUID();
	}

	@Test
	void writesFileArchiveSelectionAndStopsWhenInterrupted() throws Exception {
		Project project = newModel();
		Item first = project.getItems().get(0);
		File file = dir.resolve("w.xmi").toFile();
		// The plain XMI must carry the metamodel name, escaped attribute values, the lowercase
		// enum literal, the project reference as a gsid-prefixed XMI id, and the UUID of every
		// object.
		assertTrue(new MDFXMIWriter().writeModel(file, (MDFObject) project, true, false));
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("<XMI.metamodel xmi.name=\"Tracker\""));
		for (String part : new String[] { " name=\"P &amp; &lt;q&gt;\"", " count=\"1\"", " name=\"I1\"", " priority=\"high\"",
				" project=\"gsid:" + ((MDFObject) project).getXMIID() + "\"" }) {
			assertTrue(text.contains(part), part);
		}
		for (MDFObject object : ((MDFObject) project).mdfGetOutermostPackage().getUUID2MDFObject().values()) {
			assertTrue(text.contains("xmi.uuid=\"" + object.getUUID() + "\""));
		}

		File zip = dir.resolve("w.zip").toFile();
		// Written to the zip name with the plain file passed as an extra argument, the archive
		// holds the model cache, the XMI, the rich text script and that file under modelfile_V2.
		assertTrue(new MDFXMIWriter().writeModel(zip, (MDFObject) project, false, false, file));
		try (ZipFile archive = new ZipFile(zip)) {
			for (String entry : new String[] { "model.cache", "model.xmi", "richtextDB.script", "modelfile_V2/w.xmi" }) {
				assertNotNull(archive.getEntry(entry), entry);
			}
		}

		MDFXMIWriter writer = new MDFXMIWriter();
		// Only the project and the first item are selected, so the second item's UUID must not
		// appear in the output.
		writer.setSelectedElements(Arrays.<RefObject>asList(project, first));
		assertTrue(writer.writeModel(file, (MDFObject) project, true, false));
		text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains(uuid(first)));
		assertFalse(text.contains(uuid(project.getItems().get(1))));

		// With the interrupt flag set, writeModel returns false instead of finishing.
		writer.setInterruptExport(true);
		assertFalse(writer.writeModel(file, (MDFObject) project, true, false));

		// an attribute without a value is left out
		StringWriter element = new StringWriter();
		new XMLSupport(false).appendEmptyElement(element, "e", Collections.singletonMap("a", null), false);
		assertEquals("<e/>", element.toString());
	}

	@Test
	void readsFileAndArchiveIntoNewRepositories() throws Exception {
		Project project = newModel();
		// An emoji outside the Basic Multilingual Plane, written as a surrogate pair, must survive
		// the round trip.
		project.setName("P & <q> \uD83D\uDE00");
		Item second = project.getItems().get(1);
		File file = dir.resolve("r.xmi").toFile();
		MDFXMIWriter writer = new MDFXMIWriter();
		// Checkout information is written so that the read-back flags of both items can be
		// compared.
		writer.setWriteCheckoutInformation(true);
		writer.writeModel(file, (MDFObject) project, true, false);

		IResultStatus<MDFObject> status = new MDFXMIFileReader().read(file, new NullProgressMonitor());
		assertTrue(status.isOK(), status.toString());
		Project read = (Project) status.getResult();
		assertNotSame(project, read);
		assertEquals(uuid(project), uuid(read));
		assertEquals("P & <q> \uD83D\uDE00", read.getName());
		MDFOutermostPackage readExtent = status.getResult().mdfGetOutermostPackage();
		// Three objects come back, the project and its two items.
		assertEquals(3, readExtent.getUUID2MDFObject().size());
		Item readSecond = (Item) readExtent.getElementByUUID(uuid(second));
		assertEquals(Arrays.asList(uuid(project.getItems().get(0)), uuid(second)), Arrays.asList(uuid(read.getItems().get(0)), uuid(read.getItems().get(1))));
		assertEquals(Arrays.asList(read, "I2", 2, new Date(2 * 86400000L), PriorityEnum.HIGH, second.getNotes().getUUID(), false, true),
				Arrays.asList(readSecond.getProject(), readSecond.getName(), readSecond.getCount(), readSecond.getDueDate(), readSecond.getPriority(),
						readSecond.getNotes().getUUID(), ((CheckoutStatusObject) readSecond).isCheckedout(),
						((CheckoutStatusObject) read.getItems().get(0)).isCheckedout()));
		assertEquals(Collections.singletonMap("B-1", "main"), readExtent.getBranchesUuid2NameMap());
		assertEquals(Collections.singleton("C-2"), readExtent.getContextUUIDReplacements("C-1"));

		File zip = dir.resolve("r.zip").toFile();
		writer.writeModel(zip, (MDFObject) project, false, false);
		MDFXMIFileReader reader = new MDFXMIFileReader();
		status = reader.read(zip.toURI().toURL(), new NullProgressMonitor());
		assertTrue(status.isOK(), status.toString());
		// modelReadFromCache reports that the archive's model cache was used, and the rich text
		// content is found again through the read extent.
		assertTrue(reader.modelReadFromCache());
		readExtent = status.getResult().mdfGetOutermostPackage();
		assertEquals(uuid(project), uuid(status.getResult()));
		assertEquals("I2", ((Item) readExtent.getElementByUUID(uuid(second))).getName());
		assertNotNull(MDFRichTextLocalDataBaseManager.getSingleFile(readExtent, second.getNotes().getUUID(), MDFRichText.CONTENT_XML));

		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// a notice that MDF did not write is reported
		List<Object> notices = new ArrayList<Object>();
		// Collects the first parameter of each record whose message starts with the notice text,
		// which holds the writer remark found in the file.
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				if (record.getMessage().startsWith("The XMI file was not written by MDF")) {
					notices.add(record.getParameters()[0]);
				}
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger.getLogger("vellavex.log").addHandler(handler);
		// Replaces the "Written by MDF at" remark, up to the next tag, with "by hand", which the
		// notice should then report as its parameter.
		Files.write(file.toPath(), xml.replaceFirst("Written by MDF at [^<]*", "by hand").getBytes(StandardCharsets.UTF_8));
		assertTrue(new MDFXMIFileReader().read(file, new NullProgressMonitor()).isOK());
		// Removed right after the read so that later log records are not collected.
		Logger.getLogger("vellavex.log").removeHandler(handler);
		assertEquals(Collections.singletonList("by hand"), notices);

		// a second root in the content, and a metamodel no factory is registered for
		Files.write(file.toPath(), xml.replace("</XMI.content>", "<UML:Project xmi.id=\"gsid:b1\" xmi.uuid=\"U-2\"/></XMI.content>").getBytes(StandardCharsets.UTF_8));
		// A second Project root yields a status that is not OK, while an unknown metamodel name
		// makes the reader throw MDFXMIReaderException instead.
		assertFalse(new MDFXMIFileReader().read(file, new NullProgressMonitor()).isOK());
		Files.write(file.toPath(), xml.replace("xmi.name=\"Tracker\"", "xmi.name=\"Unknown\"").getBytes(StandardCharsets.UTF_8));
		assertThrows(MDFXMIReaderException.class, () -> new MDFXMIFileReader().read(file, new NullProgressMonitor()));
	}
}
