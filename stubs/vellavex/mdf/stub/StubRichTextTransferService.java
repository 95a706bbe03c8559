// Stands in for the repository server's rich-text transfer (IRichTextTransferService): rich-text parts stored in a folder.
package vellavex.mdf.stub;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.MDFRichTextLocalDataBaseManager;
import vellavex.mdf.filesupport.richtext.IRichTextTransferService;
import vellavex.mdf.filesupport.richtext.StorableRichText;
import vellavex.mdf.util.UUIDFactory;

/**
 * The parts of the rich text with file id F are the files F/content/&lt;part&gt; and
 * F/preview/&lt;part&gt; of the folder.
 */
public class StubRichTextTransferService implements IRichTextTransferService {

	private final File _folder;

	public StubRichTextTransferService(File folder) {
		_folder = folder;
	}

	/**
	 * Fills the local rich-text database of the text's package with the stored parts.
	 */
	@Override
	public void loadRichTextFromDB(MDFRichText richText) {
		try {
			Connection connection = MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase(richText.getOutermostPackage());
			for (boolean preview : new boolean[] { false, true }) {
				Path parts = partsFolder(richText.getFileId(), preview);
				if (!Files.isDirectory(parts)) {
					continue;
				}
				for (Path part : files(parts)) {
					String name = parts.relativize(part).toString().replace(File.separatorChar, '/');
					MDFRichTextLocalDataBaseManager.insertFileInRichTextDB(richText.getUUID(), name, Files.readAllBytes(part), preview, connection);
				}
			}
			connection.commit();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public String storeRichTextInDB(StorableRichText storable, boolean keepFileId) {
		MDFRichText richText = storable.getResource().getRichText();
		String fileId = keepFileId ? richText.getFileId() : UUIDFactory.generateGUID();
		try {
			store(partsFolder(fileId, false), richText.getRichTextContent());
			store(partsFolder(fileId, true), richText.getHTMLPreviewContent());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return fileId;
	}

	private Path partsFolder(String fileId, boolean preview) {
		return _folder.toPath().resolve(fileId).resolve(preview ? "preview" : "content");
	}

	private static List<Path> files(Path folder) throws IOException {
		try (Stream<Path> paths = Files.walk(folder)) {
			return paths.filter(Files::isRegularFile).collect(Collectors.toList());
		}
	}

	private static void store(Path folder, Map<String, byte[]> parts) throws IOException {
		for (Map.Entry<String, byte[]> part : parts.entrySet()) {
			Path file = folder.resolve(part.getKey());
			Files.createDirectories(file.getParent());
			Files.write(file, part.getValue());
		}
	}
}
