/*
 * Checks that rich text set on a generated object is kept in a local database under the workspace
 * directory. It covers reading the content back after all connections are closed, the HTML preview
 * stored beside the document content, deleting that preview, and cleaning up rich text no longer
 * referenced. content wraps a text in a minimal ODF content document. odt zips it, with a mimetype
 * entry, into the bytes MDFRichText is built from.
 */
package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import test.mm.impl.tracker.TrackerPackageImpl;
import test.mm.tracker.Item;
import vellavex.utilities.Pair;

class MDFRichTextTest {

	private static final byte[] CONTENT = content("Hello");

	/**
	 * Preview bytes, stored under HTML_CONTENT_DOCUMENT and expected back unchanged.
	 */
	private static final byte[] HTML = "<HTML><BODY>Hello</BODY></HTML>".getBytes(StandardCharsets.UTF_8);

	private static byte[] content(String text) {
		return ("<office:document-content><office:body><office:text><text:p>" + text + "</text:p></office:text></office:body></office:document-content>")
				.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] odt(byte[] content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		// The mimetype entry comes first, in the order of an ODF package.
		out.putNextEntry(new ZipEntry("mimetype"));
		out.write("application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.UTF_8));
		out.putNextEntry(new ZipEntry(MDFRichText.CONTENT_XML));
		out.write(content);
		out.close();
		return bytes.toByteArray();
	}

	@Test
	void richTextOfObjectIsStoredInLocalDatabase() throws Exception {
		// The workspace is set by system property before the repository exists; it stays set for
		// the rest of the JVM.
		System.setProperty("mdf.workspace", Files.createTempDirectory("mdf-ws").toString());
		TrackerPackageImpl repository = new TrackerPackageImpl(null);
		Item item = (Item) repository.create(Item.class);
		MDFRichText notes = new MDFRichText(odt(CONTENT), Collections.singletonMap(MDFRichText.HTML_CONTENT_DOCUMENT, HTML));
		// The plain text is taken from the text:p element of content.xml.
		assertEquals("Hello", notes.getPlainText());
		item.setNotes(notes);
		assertTrue(repository.getRichTextWorkspaceDirectory().isDirectory());

		// The reads below run after every open connection is closed, so the content has to survive
		// the close.
		MDFRichTextLocalDataBaseManager.closeAllOpenConnections();
		Map<String, byte[]> content = item.getNotes().getRichTextContent();
		// Only content.xml comes back as rich text content; the mimetype entry is not among it and
		// the preview is kept apart.
		assertEquals(Collections.singleton(MDFRichText.CONTENT_XML), content.keySet());
		assertArrayEquals(CONTENT, content.get(MDFRichText.CONTENT_XML));
		assertArrayEquals(HTML, notes.getHTMLPreviewContent().get(MDFRichText.HTML_CONTENT_DOCUMENT));
		Map<String, Pair<byte[], Boolean>> all = notes.getAllRichTextContent();
		assertEquals(2, all.size());
		// The boolean tells preview entries (true) from document content (false).
		assertFalse(all.get(MDFRichText.CONTENT_XML).getValue2());
		assertTrue(all.get(MDFRichText.HTML_CONTENT_DOCUMENT).getValue2());

		notes.deleteHTMLPreviewFiles();
		assertTrue(notes.getHTMLPreviewContent().isEmpty());
		// After the preview is deleted, the document content is still there.
		assertEquals(1, notes.getRichTextContent().size());

		// the replaced rich text is marked and cleaned up, the new one stays
		MDFRichText other = new MDFRichText(odt(content("Bye")), null);
		item.setNotes(other);
		// After setNotes(other) the first rich text is no longer referenced, so cleanup drops its
		// content while the new one keeps its own.
		MDFRichTextLocalDataBaseManager.cleanupRichTextDatabase(repository, Collections.<String> emptySet(), null);
		assertTrue(notes.getRichTextContent().isEmpty());
		assertEquals(1, other.getRichTextContent().size());
	}
}
