/*
 * Holds one rich-text document as a set of named files plus a plain-text copy of its body, kept in
 * memory until stored and then read back from a local database. A DOM document or a zipped archive
 * is turned into pending files, content.xml is parsed for the office:body text, and an MD5
 * checksum over the file bytes is computed; that checksum alone drives equals and hashCode.
 * storeMDFRichText writes the pending and HTML preview files through
 * MDFRichTextLocalDataBaseManager and drops the maps, after which the getters read the local
 * database and, when it has nothing, ask the transfer service to fill it. Each database call
 * passes the package given by setOutermostPackage.
 */
package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.filesupport.richtext.IRichTextTransferService;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Base62Utilities;
import vellavex.utilities.Pair;
import vellavex.utilities.io.IOUtils;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import almeRel.IdentifiedElement;

import org.eclipse.core.runtime.Assert;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

public class MDFRichText {
	public static final boolean DEBUG = false;
	public static final String CONTENT_XML = "content.xml";
	public static final String MANIFEST = "META-INF/manifest.xml";
	public static final String HTML_PREEVIEW_CONTENT_DIRECTORY = "preeviewHTML/";
	public static final String HTML_CONTENT_DOCUMENT = "document.html";
	public static final String HTML_PREEVIEW_CONTENT_DOCUMENT = HTML_PREEVIEW_CONTENT_DIRECTORY
			+ "/"
			+ HTML_CONTENT_DOCUMENT;
	public static final String RICHTEXT_PROPERTIE_FILE = "richtext.properties";

	/**
	 * The checksum is the only input to equals and hashCode, so setting a new value changes which
	 * instances this one equals.
	 */
	public void setCheckSum(String checkSum) {
		_checkSum = checkSum;
	}

	/**
	 * UTF-8 bytes of the plain text, deflated when the text has 200 or more characters; null means
	 * there is no plain text.
	 */
	protected byte[] _plainTextBytes;

	protected boolean _plainTextCompressed;

	/**
	 * Byte length of the UTF-8 text before compression, used by getPlainText to size the inflate
	 * buffer.
	 */
	protected int _plainTextUncompressedLength;

	protected String _uuid;

	protected String _fileId;

	protected String _checkSum;

	/**
	 * File name to bytes for content not yet written to the local database; storeMDFRichText sets
	 * it to null, and from then on getRichTextContent reads the database instead.
	 */
	private Map<String, byte[]> pendingContents;

	private MDFOutermostPackage _outermostPackage;

	/**
	 * Preview files given at construction, stored with the preview flag set and then dropped like
	 * pendingContents.
	 */
	private Map<String, byte[]> htmlPreviewContents;

	// reload is disabled if richtext content
	// can not be fetched from the server
	private boolean repositoryLoadEnabled = true;

	protected MDFRichText() {
	}

	/**
	 * The checksum is taken as given here rather than computed, and no pending contents are
	 * created, so content is read from the database.
	 */
	MDFRichText(String plainText, String uuid, String fileId, String checkSum) {
		Assert.isNotNull(uuid);
		_uuid = uuid;
		this.setPlainText(plainText);
		_checkSum = checkSum;
		_fileId = fileId;
	}

	public MDFRichText(Document document) {

		// set the ID to the generic values
		_uuid = UUIDFactory.createUUID();
		// Generated file ids start with "_", which getAllRichTextContent treats as content that
		// must not be downloaded from the repository.
		_fileId = "_".concat(UUIDFactory.generateGUID());

		Assert.isNotNull(_uuid);
		serializeDocument(document);
	}

	public MDFRichText(Document document, String uuid, String fileId) {
		_uuid = uuid;
		_fileId = fileId;
		Assert.isNotNull(_uuid);
		serializeDocument(document);
	}

	/*
	 * MDFRichText from ODT preeview file...
	 */
	public MDFRichText(byte[] preeviewODT,
			Map<String, byte[]> htmlPreviewContents) {
		// Kept as given until storeMDFRichText writes it as preview content.
		this.htmlPreviewContents = htmlPreviewContents;

		_uuid = UUIDFactory.createUUID();
		_fileId = "_".concat(UUIDFactory.generateGUID());

		Assert.isNotNull(_uuid);

		init(preeviewODT);
	}

	/**
	 * Serializes the DOM with a default Transformer into bytes that become the content.xml entry;
	 * the checksum covers only these bytes.
	 */
	private void serializeDocument(Document document) {
		DOMSource domSource = new DOMSource(document);

		ByteArrayOutputStream contentXML = new ByteArrayOutputStream();
		try {
			StreamResult streamResult = new StreamResult(contentXML);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer serializer = tf.newTransformer();
			serializer.transform(domSource, streamResult);
			// The map has to exist before parseContentXml runs, because that method puts
			// content.xml into it.
			this.pendingContents = new HashMap<String, byte[]>();
			final byte[] contentXMLData = contentXML.toByteArray();

			parseContentXml(contentXMLData);
			_checkSum = createCheckSum(Collections
					.singletonList(contentXMLData));
		} catch (TransformerConfigurationException e) {
			throw new MDFRuntimeException(e);
		} catch (TransformerException e) {
			throw new MDFRuntimeException(e);
		} finally {
			try {
				contentXML.close();
			} catch (IOException ioe) {
				// left blank
			}
		}
	}

	/**
	 * Unpacks the archive into pendingContents, skipping ignored top-level names and directories,
	 * and builds the checksum from the kept entries.
	 */
	private void init(final byte[] contentPreeviewFile) {
		try {
			this.pendingContents = new HashMap<String, byte[]>();
			List<byte[]> contentBytes = new ArrayList<byte[]>();

			// name of files stored in a ZIP archive i.e. TEXT
			ByteArrayInputStream inputBuffer = new ByteArrayInputStream(
					contentPreeviewFile);
			ZipInputStream zipStream = new ZipInputStream(inputBuffer);
			ZipEntry zipEntry = zipStream.getNextEntry();

			while (zipEntry != null) {
				// Do not load contents from blacklist
				if (ignoreEntry(zipEntry.getName())) {
					zipEntry = zipStream.getNextEntry();
					continue;
				}
				// parseContentXml stores content.xml in pendingContents itself, so this branch
				// only adds its bytes to the checksum list.
				if (zipEntry.getName().equals(CONTENT_XML)) {
					final ByteArrayOutputStream contentXMLOutputStream = new ByteArrayOutputStream();
					IOUtils.copy(zipStream, contentXMLOutputStream, false, true,
							null);
					byte[] contentXMLData = contentXMLOutputStream
							.toByteArray();
					parseContentXml(contentXMLData);
					contentBytes.add(contentXMLData);
				} else {
					if (!zipEntry.isDirectory()) {

						ByteArrayOutputStream sourceOutputStream = new ByteArrayOutputStream();
						IOUtils.copy(zipStream, sourceOutputStream, false,
								true, null);
						byte[] data = sourceOutputStream.toByteArray();
						pendingContents.put(zipEntry.getName(), data);
						contentBytes.add(data);
					}
				}
				// load next document file into input stream buffer
				zipEntry = zipStream.getNextEntry();
			}
			// MD5 is fed the kept entries in archive order, so the same files in another order
			// give another checksum; ignored entries never affect it.
			_checkSum = createCheckSum(contentBytes);
			zipStream.close();
		} catch (IOException e) {
			throw new MDFRuntimeException(e);
		}
	}

	private void parseContentXml(final byte[] contentXMLData) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Without namespace awareness the element is found by its literal qualified name
			// "office:body", whatever namespace the prefix is bound to.
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			// do not resolve external entities of the imported document
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document contentDoc = builder
					.parse(new ByteArrayInputStream(contentXMLData));
			NodeList nl = contentDoc.getElementsByTagName("office:body");
			// When no office:body exists the plain text is left unchanged, which is null for a
			// newly built object.
			if (nl.getLength() > 0) {
				// Only the first office:body counts; its text content joins all descendant text
				// with no separators between elements.
				String plainText = nl.item(0).getTextContent();
				setPlainText(plainText);
			}

			pendingContents.put(CONTENT_XML, contentXMLData);
		} catch (SAXException e) {
			throw new MDFRuntimeException(e);
		} catch (IOException e) {
			throw new MDFRuntimeException(e);
		} catch (ParserConfigurationException e) {
			throw new MDFRuntimeException(e);
		}
	}

	/**
	 * Each digest byte is written as one or two hex digits with no padding, so a byte of 0x0A
	 * becomes "a" and the result can be shorter than 32 characters.
	 */
	public static String createCheckSum(List<byte[]> dataItems) {
		try {

			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();

			for (byte[] data : dataItems) {
				md5.update(data);
			}
			byte[] checkSum = md5.digest();
			StringBuffer buffer = new StringBuffer();

			for (byte b : checkSum) {
				// Masking turns a signed byte such as -1 into 255, giving "ff"; toHexString(-1)
				// would give "ffffffff".
				int n = (int) b & 0xFF; // unsigned
				buffer.append(Integer.toHexString(n));
			}
			return buffer.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new MDFRuntimeException(e);
		}
	}

	/**
	 * Writes the pending files as normal content and the HTML preview files as preview content,
	 * each at most once, because each map is set to null after its write.
	 */
	public void storeMDFRichText() {
		if (pendingContents != null) {
			storeContents(pendingContents, false);
			pendingContents = null;
		}

		if (htmlPreviewContents != null) {
			storeContents(htmlPreviewContents, true);
			htmlPreviewContents = null;
		}
	}

	/**
	 * Each entry is inserted and committed on its own, so a failure rolls back only the current
	 * entry; entries committed before it stay in the database and the rest are not written.
	 */
	public void storeContents(final Map<String, byte[]> contents,
			boolean previewContents) {
		final Set<Entry<String, byte[]>> contentSet = contents.entrySet();
		try {
			final Connection connection = MDFRichTextLocalDataBaseManager
					.getConnectionToRichTextDataBase(_outermostPackage);

			for (Entry<String, byte[]> contentEntry : contentSet) {
				try {
					MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(
							_uuid, contentEntry.getKey(),
							contentEntry.getValue(), previewContents,
							connection);
					connection.commit();
				} catch (SQLException e) {
					// If the rollback itself fails, its SQLException reaches the outer catch and
					// is wrapped there.
					connection.rollback();
					throw new MDFRuntimeException(e);
				}
			}
		} catch (SQLException e) {
			throw new MDFRuntimeException(e);
		}
	}

	public String getUUID() {
		return _uuid;
	}

	/**
	 * Returns the in-memory files before storeMDFRichText runs and the locally stored, non-preview
	 * files after it.
	 */
	public Map<String, byte[]> getRichTextContent() {
		if (pendingContents != null) {
			return this.pendingContents;
		} else {
			return loadRichTextFiles(false);
		}
	}

	/**
	 * Turns off further repository downloads only when the package has a context element whose id
	 * the file manager reports as having a repository connection; otherwise the flag stays on and
	 * a later call may try again.
	 */
	private void disableRepositoryLoad() {
		IdentifiedElement container = _outermostPackage.getDB().getContext();
		if (container != null
				&& getOutermostPackage().getFileManager()
						.hasRepositoryConnection(
								container
										.getId())) {
			repositoryLoadEnabled = false;
		}
	}

	public Map<String, byte[]> getHTMLPreviewContent() {
		if (htmlPreviewContents != null) {
			return htmlPreviewContents;
		} else {
			return loadRichTextFiles(true);
		}

	}

	/**
	 * The service is handed this object and is expected to fill the local database for its uuid;
	 * callers query that database again afterwards.
	 */
	private void loadRichTextFromService() {
		IRichTextTransferService richTextTransferService = MDFActivator
				.getDefault().getRichTextTransferService();
		if (richTextTransferService == null) {
			throw new MDFRuntimeException(
					"Can not load richtext from 2/3-Tier database - service is null");
		}
		richTextTransferService.loadRichTextFromDB(this);
	}

	public Map<String, Pair<byte[], Boolean>> getAllRichTextContent(
			boolean reloadIfEmptyRichText) {
		try {
			// A download is tried only when the caller asks for it, the database is online and the
			// package allows reloading of empty rich texts.
			boolean doEmptyRichTextReload = reloadIfEmptyRichText
					&& (!_outermostPackage.getDB().isInOfflineMode())
					&& _outermostPackage.isReloadingOfEmptyRichTextsEnabled();

			// fetch existing data from local db first
			final Map<String, Pair<byte[], Boolean>> richTextFiles = MDFRichTextLocalDataBaseManager
					.getAllRichTextFiles(_outermostPackage, _uuid);

			// download content (if needed) and retry
			if (richTextFiles.isEmpty() && !isLoadedFromDatabase()) {
				// Example: an object built from a DOM document has a fileId starting with "_", so
				// an empty local result is returned as is and no service call is made.
				if (doEmptyRichTextReload && repositoryLoadEnabled) {
					if (_fileId != null) {
						if (!_fileId.startsWith("_")
								&& !_fileId.startsWith(".")) {
							loadRichTextFromService();
							Map<String, Pair<byte[], Boolean>> richTextData = MDFRichTextLocalDataBaseManager
									.getAllRichTextFiles(_outermostPackage,
											_uuid);
							// An empty result even after the service call turns off later download
							// attempts where disableRepositoryLoad allows it.
							if (richTextData.isEmpty()) {
								disableRepositoryLoad();
							}
							return richTextData;
						}
					}
				}
			}
			return richTextFiles;
		} catch (SQLException e) {
			throw new MDFRuntimeException(e);
		}
	}

	/**
	 * Same fetch-then-download flow as getAllRichTextContent, but limited to preview or
	 * non-preview files and without the fileId prefix or empty-reload setting checks.
	 */
	private Map<String, byte[]> loadRichTextFiles(boolean htmlPreview) {
		try {
			boolean isOnline = !_outermostPackage.getDB().isInOfflineMode();
			// fetch existing data from local db first
			final Map<String, byte[]> richTextFiles = MDFRichTextLocalDataBaseManager
					.getRichTextFiles(_outermostPackage, _uuid, htmlPreview);

			// download content (if needed) and retry
			if (richTextFiles.isEmpty() && !isLoadedFromDatabase()) {
				// isLoadedFromDatabase returns true when the package or fileId is null, so in
				// those cases this branch is never reached.
				if (repositoryLoadEnabled && isOnline) {
					loadRichTextFromService();
					final Map<String, byte[]> contentRichTextFiles = MDFRichTextLocalDataBaseManager
							.getRichTextFiles(_outermostPackage, _uuid,
									htmlPreview);
					if (contentRichTextFiles.isEmpty()) {
						disableRepositoryLoad();
					}
					return contentRichTextFiles;
				}
			}
			return richTextFiles;
		} catch (SQLException e) {
			throw new MDFRuntimeException(e);
		}
	}

	public Map<String, Pair<byte[], Boolean>> getAllRichTextContent() {
		return getAllRichTextContent(true);
	}

	public String getFileId() {
		return _fileId;
	}

	public void setFileId(final String newFileID) {
		_fileId = newFileID;
	}

	public String getCheckSum() {
		return _checkSum;
	}

	/**
	 * Builds a length-prefixed string: uuid, fileId and checksum each appear as the Base62 form of
	 * their length followed by the value, with a Base62 zero for a null field.
	 */
	@Override
	public String toString() {
		String uuid, fileId, checkSum;

		String textPlain;

		uuid = "";
		fileId = "";
		checkSum = "";
		textPlain = "";

		if (_uuid != null) {
			uuid = Base62Utilities.toBase62(_uuid.length());
			uuid = uuid.concat(_uuid);
		} else {
			uuid = Base62Utilities.toBase62(0);
		}

		if (_fileId != null) {
			fileId = Base62Utilities.toBase62(_fileId.length());
			fileId = fileId.concat(_fileId);
		} else {
			fileId = Base62Utilities.toBase62(0);
		}

		if (_checkSum != null) {
			checkSum = Base62Utilities.toBase62(_checkSum.length());
			checkSum = checkSum.concat(_checkSum);
		} else {
			checkSum = Base62Utilities.toBase62(0);
		}

		/*
		 * Length of the plain text, base62-encoded and prefixed with its own
		 * length
		 */
		String base64Length = "00";

		if (_plainTextBytes != null) {
			textPlain = getPlainText();
			// The plain text length is written in Base62 and then prefixed with the Base62 length
			// of that form, so a reader first learns how many characters the length itself takes.
			base64Length = Base62Utilities.toBase62(textPlain.length());
			base64Length = Base62Utilities.toBase62(base64Length.length())
					+ base64Length;
		} else {
			textPlain = null;
		}

		return uuid + fileId + checkSum + base64Length
				+ ((textPlain == null) ? "" : textPlain);

	}

	/**
	 * With a null checksum the identity hash is used, matching equals, which then only holds for
	 * the same instance.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		return prime
				* ((_checkSum == null) ? super.hashCode() : _checkSum.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MDFRichText other = (MDFRichText) obj;

		// Two distinct objects are equal only when both carry the same non-null checksum; any
		// other fields are ignored.
		if (_checkSum != null && _checkSum.equals(other.getCheckSum())) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the properties file from the local database only, ignoring any copy still held in
	 * pendingContents.
	 */
	public byte[] getPropertiesFile() {

		try {
			return MDFRichTextLocalDataBaseManager.getSingleFile(
					_outermostPackage, _uuid, RICHTEXT_PROPERTIE_FILE);

		} catch (SQLException e) {

			throw new MDFRuntimeException(e);

		}

	}

	/**
	 * Before storing, the file joins the pending map and is written with the rest; afterwards the
	 * stored copy is removed and a new one inserted and committed.
	 */
	public void setPropertiesFile(byte[] propertiesFile) {
		if (pendingContents != null) {
			pendingContents.put(RICHTEXT_PROPERTIE_FILE, propertiesFile);
		} else {
			try {
				Connection connection = MDFRichTextLocalDataBaseManager
						.getConnectionToRichTextDataBase(_outermostPackage);
				try {
					MDFRichTextLocalDataBaseManager.removeSingleFileFromDB(
							_outermostPackage, _uuid, RICHTEXT_PROPERTIE_FILE);
					MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(
							_uuid, RICHTEXT_PROPERTIE_FILE, propertiesFile,
							false, connection);
					connection.commit();
				} catch (SQLException e) {
					connection.rollback();
					throw new MDFRuntimeException(e);
				}
			} catch (SQLException e) {
				throw new MDFRuntimeException(e);
			}
		}
	}

	public MDFOutermostPackage getOutermostPackage() {
		return _outermostPackage;
	}

	public void setOutermostPackage(MDFOutermostPackage outermostPackage) {
		_outermostPackage = outermostPackage;
	}

	/**
	 * Only flags the stored rich text as a deletion candidate; nothing is removed here.
	 */
	public void markRichTextAsCandidateForCleanup() {
		try {
			MDFRichTextLocalDataBaseManager.markRichTextAsDeletionCandidate(
					_outermostPackage, _uuid, true);
		} catch (SQLException e) {
			throw new MDFRuntimeException(e);
		}

	}

	/**
	 * Reports whether content.xml for this uuid is already stored locally; with no package or
	 * fileId it answers true so that no load is attempted.
	 */
	public boolean isLoadedFromDatabase() {
        if(_outermostPackage == null || _fileId == null) return true;
		try {
			if (MDFRichTextLocalDataBaseManager.getSingleFile(_outermostPackage,
					_uuid, CONTENT_XML) != null) {
				return true;
			}
		} catch (SQLException e) {
			throw new MDFRuntimeException(e);
		}
		return false;
	}

	/**
	 * Without a package there is no database to address, so the call does nothing.
	 */
	public void deleteHTMLPreviewFiles() {
		if (_outermostPackage != null) {
			try {
				MDFRichTextLocalDataBaseManager.deleteHTMLPreviewFiles(
						_outermostPackage, _uuid);
			} catch (SQLException e) {
				throw new MDFRuntimeException(e);
			}
		}
	}

	/**
	 * Synchronized with getPlainText so readers never see the flag, length and bytes from
	 * different texts.
	 */
	private synchronized void setPlainText(final String plainText) {
		if (plainText == null) {
			clearPlainText();
		} else {
			try {
				final byte[] uncompressedData = plainText.getBytes("UTF-8");
				_plainTextUncompressedLength = uncompressedData.length;
				// The threshold counts characters, not bytes: a 150-character text is kept raw,
				// while a 300-character text is deflated.
				if (plainText.length() < 200) {
					_plainTextCompressed = false;
					_plainTextBytes = uncompressedData;
				} else {
					_plainTextCompressed = true;
					// The output buffer is twice the input size, and deflate fills at most that;
					// only the bytes actually produced are copied into _plainTextBytes.
					final byte[] compressedData = new byte[uncompressedData.length * 2];
					Deflater compressor = new Deflater();
					compressor.setInput(uncompressedData);
					compressor.finish();

					int compressedDataLength = compressor
							.deflate(compressedData);
					compressor.end();
					_plainTextBytes = new byte[compressedDataLength];
					System.arraycopy(compressedData, 0, _plainTextBytes, 0,
							compressedDataLength);
				}
			} catch (UnsupportedEncodingException e) {
				// No field has changed before getBytes succeeds, so on this failure the previous
				// text is kept.
				Log.logException("", e);
			}
		}
	}

	public synchronized String getPlainText() {
		if (_plainTextBytes == null) {
			return null;
		}
		if (_plainTextCompressed) {
			try {
				final Inflater decompresser = new Inflater();
				decompresser.setInput(_plainTextBytes);

				// The buffer holds exactly the original byte count recorded by setPlainText, so
				// the string is rebuilt from the full text.
				byte[] decompressedData = new byte[_plainTextUncompressedLength];

				decompresser.inflate(decompressedData);
				decompresser.end();
				return new String(decompressedData, "UTF-8");
			} catch (DataFormatException e) {
				Log.logException("", e);
			} catch (UnsupportedEncodingException e) {
				Log.logException("", e);
			}
			// Any inflate or decoding failure is logged and reported as null, the same value used
			// for no text.
			return null;
		} else {
			try {
				return new String(_plainTextBytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.logException("", e);
				return null;
			}
		}
	}

	/**
	 * Resetting all three fields together makes getPlainText return null and keeps later
	 * compression state consistent.
	 */
	private void clearPlainText() {
		_plainTextBytes = null;
		_plainTextCompressed = false;
		_plainTextUncompressedLength = 0;

	}

	/*
	 * Black list of on-document files who are not stored!
	 */
	public static final Set<String> IGNORED_ODT_CONTENTS = new HashSet<String>();

	static {
		// These names are matched against only the first path segment by ignoreEntry, so whole
		// folders such as Thumbnails are skipped during init.
		IGNORED_ODT_CONTENTS.add("Thumbnails");
		IGNORED_ODT_CONTENTS.add("Configurations2");
		IGNORED_ODT_CONTENTS.add("styles.xml");
		IGNORED_ODT_CONTENTS.add("settings.xml");
		IGNORED_ODT_CONTENTS.add("mimetype");
		IGNORED_ODT_CONTENTS.add("meta.xml");
	}

	/**
	 * Example: "Thumbnails/thumbnail.png" gives "Thumbnails", which is ignored; "Pictures/a.png"
	 * gives "Pictures", which is kept; "styles.xml" has no slash and is checked whole.
	 */
	public static boolean ignoreEntry(final String fileName) {
		int index = fileName.indexOf("/");

		String directory = "";

		if (index != -1) {
			directory = fileName.substring(0, index);
		} else {
			directory = fileName;
		}

		return IGNORED_ODT_CONTENTS.contains(directory);
	}
	
	/**
	 * True when the fileId starts with "." or "_", when repository loading has been turned off, or
	 * when content.xml is already stored locally.
	 */
	public boolean wasContentLoadFromReposiotry(){
		return ((this._fileId != null && ((this._fileId.startsWith(".")) || (this._fileId.startsWith("_")))) || (this.repositoryLoadEnabled == false))
			|| this.isLoadedFromDatabase() == true ;
			
	}

}
