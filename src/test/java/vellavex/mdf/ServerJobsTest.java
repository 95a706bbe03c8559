/*
 * Tests repository jobs that go through the database access set on a client repository: loading
 * absent objects by UUID or XMI id from a second repository, refusing such loads offline,
 * attaching and refetching files, loading rich text on first read, and authority checks. connect()
 * gives each test new server and client repositories joined by a StubModelAccess over the test's
 * temp directory. Services a test registers go on the shared framework and are removed after it.
 */
package vellavex.mdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import com.elredor.generalStore.model.authority.IAuthorityProvider;

import almeRel.IdentifiedElement;
import almeRel.RichTextUtil;
import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.event.MDFRefusedActionEvent;
import ru.jallezo.mdf.ext.event.MDFRefusedNoDynamicLoadInOfflineAction;
import ru.jallezo.mdf.impl.MDFInputOutputUtils;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.impl.MDFRichText;
import test.mm.impl.tracker.TrackerPackageImpl;
import test.mm.tracker.Attachment;
import test.mm.tracker.Category;
import test.mm.tracker.Item;
import vellavex.mdf.filesupport.ResourceResult;
import vellavex.mdf.filesupport.richtext.IRichTextTransferService;
import vellavex.mdf.filesupport.richtext.StorableRichText;
import vellavex.mdf.stub.StubAuthorityProvider;
import vellavex.mdf.stub.StubAuthorityProvider.Authority;
import vellavex.mdf.stub.StubModelAccess;

/**
 * The jobs that reach the repository server, on the stand-in of stubs/ (a second repository
 * and a folder); the client repository gets it through setDatabase, the activator through Equinox.
 */
class ServerJobsTest {

	/**
	 * Shared by all tests; Equinox.start() starts the framework only once.
	 */
	private static BundleContext ctx;

	private final List<ServiceRegistration<?>> registrations = new ArrayList<>();

	/**
	 * An instance field, so each test gets a new directory; the access keeps its files there.
	 */
	@TempDir
	Path dir;

	private TrackerPackageImpl server;

	private TrackerPackageImpl client;

	private StubModelAccess access;

	@BeforeAll
	static void startFramework() throws Exception {
		ctx = Equinox.start();
	}

	@BeforeEach
	void connect() {
		server = new TrackerPackageImpl(null);
		client = new TrackerPackageImpl(null);
		// Client first, server second; the client repository reads absent objects from server.
		access = new StubModelAccess(client, server, dir.toFile(), () -> 1);
		access.setContext(new IdentifiedElement("project", null));
		// Set only after the access has its context.
		client.setDatabase(access);
	}

	@AfterEach
	void unregister() {
		registrations.forEach(ServiceRegistration::unregister);
	}

	private <S> void register(Class<S> type, S service) {
		// Registered without properties, so they carry no metamodel name or version.
		registrations.add(ctx.registerService(type, service, null));
	}

	@Test
	void lookUpLoadsTheAbsentObjectsFromTheServer() {
		Item stored = (Item) server.create(Item.class);
		stored.setName("stored");
		stored.setCount(7);
		Category category = (Category) server.create(Category.class);
		// XMI ids are generated on the server, so their transfer can be checked.
		stored.mdfGenXmiId();
		category.mdfGenXmiId();
		Item local = (Item) client.create(Item.class);

		// Three UUIDs: local is found locally, stored is loaded from the server, and "unknown" is
		// dropped, so two objects come back.
		Set<MDFObject> found = client.getElementsByUUID(Set.of(local.getUUID(), stored.getUUID(), "unknown"));
		Item loaded = (Item) client.getElementByUUID(stored.getUUID());
		assertEquals(Set.of(local, loaded), found);
		assertEquals("stored", loaded.getName());
		assertEquals(7, loaded.getCount());
		// The loaded copy keeps the server's XMI id.
		assertEquals(stored.getXMIID(), loaded.getXMIID());

		// A lookup by XMI id also loads the absent category from the server.
		MDFObject byXmiId = client.getElementsByXMIID(Set.of(category.getXMIID())).iterator().next();
		assertEquals(category.getUUID(), byXmiId.getUUID());
	}

	@Test
	void offlineLookUpIsRefused() {
		Item stored = (Item) server.create(Item.class);
		// In offline mode nothing is loaded and the lookup comes back empty.
		access.setOfflineMode(true);

		assertTrue(client.getElementsByUUID(Set.of(stored.getUUID())).isEmpty());
		MDFRefusedActionEvent[] refused = client.getLastActionRefusedEvents();
		// The newest refused event is the last array element.
		assertInstanceOf(MDFRefusedNoDynamicLoadInOfflineAction.class, refused[refused.length - 1]);
	}

	@Test
	void attachedFileIsFetchedAndReportedNewerAfterTheServerCopyChanges() throws Exception {
		Attachment attachment = (Attachment) client.create(Attachment.class);
		MDFFile file = (MDFFile) attachment;
		Path source = Files.writeString(dir.resolve("report.txt"), "first");

		// Reattaching records the name and size, 5 being the bytes of "first".
		assertEquals(ResourceResult.ResultType.OK, file.mdfReattachFile(source.toFile()).getResultType());
		assertEquals("report.txt", attachment.getOrigFileName());
		assertEquals(5, attachment.getFileSize());
		// The fetched file is a copy, not the source file.
		File fetched = file.getFile().getFile();
		assertFalse(fetched.equals(source.toFile()));
		assertEquals("first", Files.readString(fetched.toPath()));

		// the server's copy changes; the check that ends the next operation reports it
		Files.writeString(dir.resolve("files").resolve(attachment.getFileID()), "second");
		// Marking alone does not report a newer version; the next operation, the comment change,
		// does.
		client.markFileAsChanged((MDFFile2) file);
		assertFalse(file.hasNewerVersion());
		attachment.setComment("changed");
		assertTrue(file.hasNewerVersion());
		// Fetching with true returns the server's new content.
		assertEquals("second", Files.readString(file.getFile(true).getFile().toPath()));
	}

	@Test
	void richTextOnlyOnTheServerIsLoadedOnFirstRead() {
		// Registered so the client can reach the transfer service when it loads rich text.
		IRichTextTransferService transfer = access.getRichTextTransferService();
		register(IRichTextTransferService.class, transfer);
		Item stored = (Item) server.create(Item.class);
		stored.setNotes(RichTextUtil.parseRichTextSimple("Hello"));
		MDFRichText storedNotes = stored.getNotes();
		// The text is stored through the service and its file id recorded on the server's notes.
		storedNotes.setFileId(transfer.storeRichTextInDB(new StorableRichText(storedNotes.getUUID(), "notes", stored.getUUID(), () -> storedNotes), false));

		Item item = (Item) client.create(Item.class);
		// The client's notes come only from the expression string and are not yet loaded.
		item.setNotes(MDFInputOutputUtils.convertExpressionToRichText(storedNotes.toString()));
		assertFalse(item.getNotes().isLoadedFromDatabase());
		// Reading the content loads it, after which the notes report being loaded from the
		// database.
		assertArrayEquals(storedNotes.getRichTextContent().get(MDFRichText.CONTENT_XML), item.getNotes().getRichTextContent().get(MDFRichText.CONTENT_XML));
		assertTrue(item.getNotes().isLoadedFromDatabase());
	}

	@Test
	void deniedObjectIsNeitherReadableNorWritable() throws Exception {
		// Rights management is on before the items are created.
		client.setRightsManagementInitiallyEnabled(true);
		StubAuthorityProvider authorities = new StubAuthorityProvider();
		register(IAuthorityProvider.class, authorities);
		Item denied = (Item) client.create(Item.class);
		Item item = (Item) client.create(Item.class);
		authorities.setObjectAuthority(denied, Authority.NONE);
		authorities.setAttributeAuthority(item.refGetClass(), "count", Authority.READ);

		// The denied object is hidden from lookup and its name cannot change; item is found, name
		// is writable and count only readable.
		assertNull(client.getElementByUUID(denied.getUUID()));
		assertFalse(denied.refIsAllowedToChange("name"));
		assertSame(item, client.getElementByUUID(item.getUUID()));
		assertTrue(item.refIsAllowedToChange("name"));
		assertFalse(item.refIsAllowedToChange("count"));

		// the access cache answers until it is invalidated
		authorities.setObjectAuthority(denied, Authority.WRITE);
		// The cached answer still refuses reading although WRITE is now granted.
		assertFalse(denied.hasReadAccess());
		denied.invalidateRightsManagementCache();
		assertTrue(denied.hasReadAccess());

		// Back to NONE, and invalidated so the block below sees NONE rather than a cached WRITE.
		authorities.setObjectAuthority(denied, Authority.NONE);
		denied.invalidateRightsManagementCache();
		try (MDFAutoCloseable disabled = client.execWithAuthorityManagementDisabled()) {
			assertSame(denied, client.getElementByUUID(denied.getUUID()));
			// Authority is enabled only inside the callable, where denied is hidden; after it the
			// lookup finds denied again.
			assertNull(client.runWithTemporaryEnabledAuthority(() -> client.getElementByUUID(denied.getUUID())));
			assertSame(denied, client.getElementByUUID(denied.getUUID()));
		}
	}
}
