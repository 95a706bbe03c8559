/*
 * Checks how FileExportImportHelper moves rich texts and attached files: exporting them into a zip
 * archive and importing texts into another repository's workspace, reporting what offline export
 * cannot fetch, storing imported files and texts on the server with new or kept ids, copying named
 * texts from another repository, and the switch that disables rich-text import. connect() gives
 * each test new server, source and target repositories; source and target share one
 * StubModelAccess over the temp directory, each gets a bridge, and the access's rich-text service
 * is registered for the test's duration. Server files lie in dir/files and rich texts in
 * dir/richtexts/<id>/content, which stored() reads.
 */
package vellavex.mdf.filesupport.importexport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import almeRel.RichTextUtil;
import de.schlichtherle.io.archive.zip.ZipOutputArchive;
import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFInputOutputUtils;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.MDFRichTextLocalDataBaseManager;
import test.mm.impl.tracker.TrackerPackageImpl;
import test.mm.tracker.Attachment;
import test.mm.tracker.Item;
import vellavex.mdf.Equinox;
import vellavex.mdf.filesupport.richtext.IRichTextTransferService;
import vellavex.mdf.filesupport.richtext.RichTextExportResult;
import vellavex.mdf.filesupport.richtext.StorableRichText;
import vellavex.mdf.stub.StubModelAccess;
import vellavex.mdf.stub.StubRichTextTransferService;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.MDFModelBridge;
import vellavex.utilities.Pair;

/**
 * Rich texts and attached files between archive, local rich-text database, folder and
 * repository; the repository is the stand-in of stubs/ (files in dir/files, rich texts in dir/richtexts).
 */
class FileExportImportHelperTest {

	/**
	 * Shared by all tests; Equinox.start() starts the framework only once.
	 */
	private static BundleContext ctx;

	@TempDir
	Path dir;

	private TrackerPackageImpl server;

	private TrackerPackageImpl source;

	private TrackerPackageImpl target;

	private StubModelAccess access;

	private StubRichTextTransferService transfer;

	private ServiceRegistration<IRichTextTransferService> registration;

	@BeforeAll
	static void startFramework() throws Exception {
		// Set before the framework is started.
		System.setProperty("mdf.workspace", Files.createTempDirectory("mdf-ws").toString());
		ctx = Equinox.start();
	}

	@BeforeEach
	void connect() {
		server = new TrackerPackageImpl(null);
		source = new TrackerPackageImpl(null);
		target = new TrackerPackageImpl(null);
		// Source is passed as the access's client repository.
		access = new StubModelAccess(source, server, dir.toFile(), () -> 1);
		for (TrackerPackageImpl repository : List.of(source, target)) {
			// Target uses the same access, so both reach the same server folder.
			repository.setDatabase(access);
			// Each repository gets a bridge; target.getBridge() is used later.
			new MDFModelBridge(new MetamodelIdentifier("Tracker", ""), repository);
		}
		transfer = access.getRichTextTransferService();
		// Kept so unregister can remove the service after each test.
		registration = ctx.registerService(IRichTextTransferService.class, transfer, null);
	}

	@AfterEach
	void unregister() {
		registration.unregister();
	}

	private static Item item(MDFOutermostPackage repository, MDFRichText notes) {
		Item item = (Item) repository.create(Item.class);
		item.setNotes(notes);
		return item;
	}

	/**
	 * A rich text stored in the repository, known only by its expression: no local database holds it.
	 */
	private MDFRichText onServer(String text) {
		// The item is made in server and the text stored with no owner UUID.
		MDFRichText notes = item(server, RichTextUtil.parseRichTextSimple(text)).getNotes();
		notes.setFileId(transfer.storeRichTextInDB(new StorableRichText(notes.getUUID(), "notes", null, () -> notes), false));
		// Returns a new rich text parsed from the expression, carrying the stored file id but no
		// local content.
		return MDFInputOutputUtils.convertExpressionToRichText(notes.toString());
	}

	private ZipOutputArchive archive(File zip) throws Exception {
		// UTF-8 names and fastest deflate, written straight to the zip file.
		return new ZipOutputArchive(new FileOutputStream(zip), "UTF-8", Deflater.BEST_SPEED, null);
	}

	private static Map<String, Set<Pair<String, MDFObject>>> references(Item item) {
		// Maps the notes' UUID to its one referrer, ("notes", item); offline export reports this
		// set as invalid.
		return Map.of(item.getNotes().getUUID(), Set.of(new Pair<String, MDFObject>("notes", (MDFObject) item)));
	}

	private byte[] stored(String fileId) throws Exception {
		// Path of a stored text's content: dir/richtexts/<fileId>/content/<CONTENT_XML>.
		return Files.readAllBytes(dir.resolve("richtexts").resolve(fileId).resolve("content").resolve(MDFRichText.CONTENT_XML));
	}

	@Test
	void richTextsAndFilesGoIntoAnArchiveAndTheTextsIntoAnotherDatabase() throws Exception {
		Item item = item(source, RichTextUtil.parseRichTextSimple("exported"));
		Item other = item(source, RichTextUtil.parseRichTextSimple("not exported"));
		Attachment attachment = (Attachment) source.create(Attachment.class);
		((MDFFile) attachment).mdfReattachFile(Files.writeString(dir.resolve("report.txt"), "first").toFile());
		MDFRichText notes = item.getNotes();
		File zip = dir.resolve("export.zip").toFile();

		// one text of two is exported from a temporary copy of the database
		ZipOutputArchive archive = archive(zip);
		// Only item's notes are in the map, so other's text is left out of the archive.
		RichTextExportResult texts = FileExportImportHelper.exportRichTextFiles(archive, Map.of(notes.getUUID(), notes), references(item), source, false, true);
		// Each file goes to an entry named "<fileId>/<original name>", here "<fileId>/report.txt".
		FileExportResult files = FileExportImportHelper.exportFiles(archive, Set.of((MDFFile) attachment), true, false);
		// Closed before the zip is read back, so all entries are written.
		archive.close();
		assertTrue(texts.getInvalidElements().isEmpty());
		assertNull(texts.getException());
		assertEquals(Set.of(attachment), files.getFiles().keySet());
		try (ZipFile written = new ZipFile(zip)) {
			assertEquals("first", new String(written.getInputStream(written.getEntry(attachment.getFileID() + "/report.txt")).readAllBytes()));
		}

		// Imports only the listed notes into target's rich-text workspace.
		FileExportImportHelper.importRichTexts(zip, List.of(notes), target.getRichTextWorkspaceDirectory().getAbsolutePath());
		Item imported = item(target, MDFInputOutputUtils.convertExpressionToRichText(notes.toString()));
		assertArrayEquals(notes.getRichTextContent().get(MDFRichText.CONTENT_XML), imported.getNotes().getRichTextContent().get(MDFRichText.CONTENT_XML));
		// other's text, never exported, is not in target's local database.
		assertTrue(MDFRichTextLocalDataBaseManager.getRichTextFiles(target, other.getNotes().getUUID(), false).isEmpty());
	}

	@Test
	void offlineExportReportsWhatCannotBeFetched() throws Exception {
		Item item = item(source, onServer("not loaded"));
		Attachment missing = (Attachment) source.create(Attachment.class);
		// The id "F1" has no file in dir/files.
		missing.setFileID("F1");
		missing.setOrigFileName("gone.txt");
		// Offline, neither the server-only text nor the missing file can be fetched.
		access.setOfflineMode(true);

		ZipOutputArchive archive = archive(dir.resolve("offline.zip").toFile());
		RichTextExportResult texts = FileExportImportHelper.exportRichTextFiles(archive, Map.of(item.getNotes().getUUID(), item.getNotes()), references(item), source,
				false, false);
		FileExportResult files = FileExportImportHelper.exportFiles(archive, Set.of((MDFFile) missing), false, false);
		archive.close();
		// The invalid text elements equal the referrer set built by references().
		assertEquals(references(item).values().iterator().next(), texts.getInvalidElements());
		assertEquals(Set.of(missing), files.getInvalidElements());
	}

	@Test
	void importedFilesAndChangedRichTextsAreStoredInTheRepository() throws Exception {
		Item changed = item(target, RichTextUtil.parseRichTextSimple("changed"));
		Item unchanged = item(target, onServer("unchanged"));
		Attachment kept = (Attachment) target.create(Attachment.class);
		Attachment renamed = (Attachment) target.create(Attachment.class);
		for (Attachment attachment : List.of(kept, renamed)) {
			// Local files lie in dir/local/<fileId>/a.txt, each holding its attachment's UUID as
			// content.
			attachment.setFileID("_" + attachment.getUUID());
			attachment.setOrigFileName("a.txt");
			Files.createDirectories(dir.resolve("local").resolve(attachment.getFileID()));
			Files.writeString(dir.resolve("local").resolve(attachment.getFileID()).resolve("a.txt"), attachment.getUUID());
		}
		String keptId = kept.getFileID();
		String renamedId = renamed.getFileID();

		// Only kept is stored, under its unchanged id; renamed is not yet on the server.
		FileExportImportHelper.storeImportedFilesInRepositoryKeepFileId(Set.of((MDFFile) kept), target, new NullProgressMonitor());
		assertEquals(keptId, kept.getFileID());
		assertEquals(kept.getUUID(), Files.readString(dir.resolve("files").resolve(keptId)));
		assertFalse(Files.exists(dir.resolve("files").resolve(renamedId)));
		// Called with changed, it still stores renamed, the remaining local file, under a new id.
		FileExportImportHelper.storeImportedFilesInRepository((MDFObject) changed, new NullProgressMonitor());
		assertNotEquals(renamedId, renamed.getFileID());
		assertEquals(renamed.getUUID(), Files.readString(dir.resolve("files").resolve(renamed.getFileID())));

		// only the text with an uncommitted ("_") file id must be stored
		List<StorableRichText> storable = new ArrayList<>();
		// Only changed's text qualifies; unchanged's came from the server.
		for (Item item : List.of(changed, unchanged)) {
			storable.addAll(FileExportImportHelper.collectRichTextsMustBeStored((MDFObject) item, target.getBridge(), true));
		}
		assertEquals(List.of(changed.getNotes().getUUID()), storable.stream().map(StorableRichText::getRichTextUUID).toList());
		// Storing gives one new id, not the current file id, and the content is written under it.
		Set<String> ids = FileExportImportHelper.storeImportedRichTextsInRepository((MDFObject) changed, storable);
		assertEquals(1, ids.size());
		assertNotEquals(changed.getNotes().getFileId(), ids.iterator().next());
		assertArrayEquals(changed.getNotes().getRichTextContent().get(MDFRichText.CONTENT_XML), stored(ids.iterator().next()));
		// The keep-id variant returns the current file id instead.
		assertEquals(Set.of(changed.getNotes().getFileId()), FileExportImportHelper.storeImportedRichTextsInRepositoryKeepFileId((MDFObject) changed, storable));
	}

	@Test
	void namedRichTextsAreCopiedFromTheMasterDatabase() throws Exception {
		Item named = item(source, onServer("named"));
		Item unnamed = item(source, onServer("unnamed"));

		// Only named's object UUID is given, so exactly one new entry appears besides the two
		// originals, holding a copy of named's content.
		FileExportImportHelper.importRichTextsFromMasterDatabase(target, source, Map.of(((MDFObject) named).getUUID(), ""));
		Set<String> copies = new HashSet<>(List.of(dir.resolve("richtexts").toFile().list()));
		copies.removeAll(Set.of(named.getNotes().getFileId(), unnamed.getNotes().getFileId()));
		assertEquals(1, copies.size());
		assertArrayEquals(stored(named.getNotes().getFileId()), stored(copies.iterator().next()));
	}

	@Test
	void nothingIsImportedWhileRichTextImportIsDisabled() throws Exception {
		File zip = dir.resolve("texts.zip").toFile();
		// A zip with the single entry "richtextDB.script" of one byte.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("richtextDB.script"));
			out.write(1);
		}
		File folder = dir.resolve("imported").toFile();

		// The switch is set by a static call, so finally restores it even if an import throws.
		FileExportImportHelper.disableRichtTextImport();
		try {
			FileExportImportHelper.importAllRichTexts(zip, folder.getPath(), new NullProgressMonitor());
			FileExportImportHelper.importRichTexts(zip, List.of(RichTextUtil.parseRichTextSimple("x")), folder.getPath());
		} finally {
			FileExportImportHelper.enableRichtTextImport();
		}
		// No import ran, so the folder was never created.
		assertFalse(folder.exists());
		FileExportImportHelper.importAllRichTexts(zip, folder.getPath(), new NullProgressMonitor());
		// Once enabled, the entry is extracted into the folder.
		assertTrue(new File(folder, "richtextDB.script").isFile());
	}
}
