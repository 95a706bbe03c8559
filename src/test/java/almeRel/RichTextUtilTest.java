/*
 * Tests the rich-text helpers against a running framework with a temporary workspace. It covers
 * parsing markup into styled paragraphs, the plain-text, preview, append, merge and size helpers,
 * and importing zipped content from bytes, a stream and a file. It ends with clearing the
 * rich-text storage. The checks read the stored content parts, mostly the CONTENT_XML part decoded
 * as UTF-8.
 */
package almeRel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.MDFRichTextLocalDataBaseManager;
import test.mm.impl.tracker.TrackerPackageImpl;
import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.Equinox;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.utilities.status.IResultStatus;

class RichTextUtilTest {

	@BeforeAll
	static void setUp() throws Exception {
		// The workspace property is set first, before the framework starts, and it points at a
		// fresh temporary folder.
		System.setProperty("mdf.workspace", Files.createTempDirectory("mdf-ws").toString());
		Equinox.start();
	}

	/**
	 * Decodes the stored CONTENT_XML part as UTF-8, so the assertions can search it for style
	 * attributes.
	 */
	private static String content(MDFRichText richText) {
		return new String(richText.getRichTextContent().get(MDFRichText.CONTENT_XML), StandardCharsets.UTF_8);
	}

	@Test
	void parsesMarkupIntoStyledParagraphs() {
		MDFRichText richText = RichTextUtil.parseRichText("<b>Bold</b> plain\n<i>it</i> <u>under</u> <font color=\"navy\">blue</font>", true);
		assertEquals("Bold plain\nit under blue", richText.getPlainText());
		String content = content(richText);
		// A split with limit -1 gives one more piece than there are matches, so 2 here means two
		// paragraph openings, one for each line of the input.
		assertEquals(2, content.split("<text:p", -1).length - 1);
		assertTrue(content.contains("fo:font-weight=\"bold\""));
		assertTrue(content.contains("fo:font-style=\"italic\""));
		assertTrue(content.contains("style:text-underline-style=\"solid\""));
		// The named color navy is expected to come out as its hex value.
		assertTrue(content.contains("fo:color=\"#000080\""));

		// without parsing, the tags stay text
		assertEquals("<b>x</b>", RichTextUtil.parseRichTextSimple("<b>x</b>").getPlainText());
		MDFRichText named = RichTextUtil.parseNamedRichText("<i>a</i>", "uuid-1", "file-1", true);
		assertEquals("uuid-1", named.getUUID());
		assertEquals("file-1", named.getFileId());
		assertTrue(content(named).contains("fo:font-style=\"italic\""));

		// malformed markup falls back to the plain text, tags included
		IResultStatus<MDFRichText> status = RichTextUtil.parseRichTextStatus("<b>open <i>x</b>", true);
		assertTrue(status.isOK());
		assertEquals("<b>open <i>x</b>", status.getResult().getPlainText());
	}

	@Test
	void plainPreviewAppendMergeAndSize() {
		MDFRichText first = RichTextUtil.parseRichText("one", false);
		MDFRichText second = RichTextUtil.parseRichText("<b>two</b>", true);
		// Only first is attached to a repository and stored before the helpers run on it.
		first.setOutermostPackage(new TrackerPackageImpl(null));
		first.storeMDFRichText();
		// A null rich text gives null plain text but an empty preview.
		assertNull(RichTextUtil.plainTextOf(null));
		assertEquals("one", RichTextUtil.plainTextOf(first));
		assertEquals("", RichTextUtil.getPreviewText(null));
		assertEquals("one", RichTextUtil.getPreviewText(first));

		// The appended paragraph joins the plain text with no separator. The merge below still
		// sees first as "one", so appending does not change first's plain text.
		assertEquals("onemore", RichTextUtil.appendParagraph(first, "more").getPlainText());
		MDFRichText merged = RichTextUtil.mergeRichTexts(first, second);
		assertEquals("onetwo", merged.getPlainText());
		assertTrue(content(merged).contains("fo:font-weight=\"bold\""));

		// Two nulls count as equal, and a single null does not. Plain texts are compared, so a
		// text built another way from "one" matches first.
		assertTrue(RichTextUtil.haveSamePlainText(null, null));
		assertTrue(RichTextUtil.haveSamePlainText(first, RichTextUtil.parseRichTextSimple("one")));
		assertFalse(RichTextUtil.haveSamePlainText(first, second));
		assertFalse(RichTextUtil.haveSamePlainText(null, first));

		// The size is the byte length of the CONTENT_XML part, and 0 for null.
		assertEquals(first.getRichTextContent().get(MDFRichText.CONTENT_XML).length, RichTextUtil.getRichTextSize(first));
		assertEquals(0, RichTextUtil.getRichTextSize(null));
	}

	/**
	 * Takes the arguments as name and text pairs and builds a zip in memory.
	 */
	private static byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			ZipEntry entry = new ZipEntry(namesAndTexts[i]);
			if (namesAndTexts[i].endsWith(".html")) {
				// Each .html entry gets the preview marker as its extra field. The preview check
				// below reads the body text of such an entry.
				entry.setExtra(RichTextUtil.HTML_PREVIEW_FILE.getBytes());
			}
			out.putNextEntry(entry);
			out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		out.close();
		return bytes.toByteArray();
	}

	@Test
	void importsZippedRichTextsAndClearsStorage() throws Exception {
		TrackerPackageImpl repository = new TrackerPackageImpl(null);
		MDFRichText richText = RichTextUtil.parseRichTextSimple("x");
		richText.setOutermostPackage(repository);
		richText.storeMDFRichText();

		// The bytes hold a content part and a marked HTML entry. After the import the content is
		// stored, and the preview is the text inside BODY.
		RichTextUtil.importRichTextBytes(zip("content.xml", "<a/>", "document.html", "<BODY>b</BODY>"), richText, true);
		assertEquals("<a/>", new String(richText.getRichTextContent().get("content.xml"), StandardCharsets.UTF_8));
		assertEquals("b", RichTextUtil.getPreviewText(richText));

		RichTextUtil.importRichTextStream(new ByteArrayInputStream(zip("content.xml", "<c/>")), richText);
		Map<String, byte[]> stored = richText.getRichTextContent();
		// The stream import replaces all earlier parts: one part is left, and the preview from the
		// previous import is gone.
		assertEquals(1, stored.size());
		assertEquals("<c/>", new String(stored.get("content.xml"), StandardCharsets.UTF_8));
		assertTrue(richText.getHTMLPreviewContent().isEmpty());

		// an entry the database refuses (a name over 1024 characters) fails the import, and the stored content stays
		assertThrows(SQLException.class, () -> RichTextUtil.importRichTextBytes(zip("content.xml", "<e/>", "x".repeat(1100), "y"), richText, true));
		assertEquals("<c/>", new String(richText.getRichTextContent().get("content.xml"), StandardCharsets.UTF_8));

		// The file lies next to the repository's rich-text workspace folder. The assertion after
		// the import looks its content up under rt42, the file name without its extension.
		final File file = new File(repository.getRichTextWorkspaceDirectory().getParentFile(), "rt42.odt");
		Files.write(file.toPath(), zip("content.xml", "<d/>"));
		// A minimal resource. Only the file, its name and its size are real, and the MDF file and
		// the checksum are null.
		RichTextUtil.importRichTextFile(new IMDFResource() {
			public MDFFile getMDFFile() {
				return null;
			}

			public File getFile() {
				return file;
			}

			public String getFileName() {
				return file.getName();
			}

			public boolean hasLocalCopy() {
				return true;
			}

			public String getCheckSum() {
				return null;
			}

			public long getSize() {
				return file.length();
			}
		}, repository);
		assertEquals("<d/>", new String(MDFRichTextLocalDataBaseManager.getSingleFile(repository, "rt42", "content.xml"), StandardCharsets.UTF_8));

		RichTextUtil.clearRichTextStorage();
		// Clearing removes the richtexts workspace folder and also empties the content of the rich
		// text that was loaded earlier.
		assertFalse(WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile("richtexts", false).exists());
		assertTrue(richText.getRichTextContent().isEmpty());
	}
}
