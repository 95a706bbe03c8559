// Stands in for the repository server's file manager (IMDFFileManager): the server's files in a folder, local copies in another.
package vellavex.mdf.stub;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFRichText;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.filesupport.FileStoreData;
import vellavex.mdf.filesupport.IFileLocationManager;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.filesupport.MDFFileAttachParamter;
import vellavex.mdf.filesupport.ResourceResult;
import vellavex.mdf.filesupport.richtext.IRichTextResource;
import vellavex.mdf.util.UUIDFactory;

/**
 * The server's copy of a file object is &lt;files&gt;/&lt;fileID&gt;; its local copy is
 * &lt;local&gt;/&lt;fileID&gt;/&lt;origFileName&gt;. Checksums are MD5 in hex.
 */
public class StubFileManager implements IMDFFileManager {

	private final IMDFModelAccess<?, ?> _access;

	private final File _files;

	private final File _local;

	private final StubRichTextTransferService _richTexts;

	public StubFileManager(IMDFModelAccess<?, ?> access, File files, File local, StubRichTextTransferService richTexts) {
		_access = access;
		_files = files;
		_local = local;
		_richTexts = richTexts;
	}

	private File stored(MDFFile file) {
		return new File(_files, file.mdfGetFileID());
	}

	private IPath localLocation(File folder, MDFFile file) {
		return Path.fromOSString(folder.getPath()).append(file.mdfGetFileID()).append(file.mdfGetOrigFileName());
	}

	@Override
	public IFileLocationManager getFileLocationManager() {
		return new IFileLocationManager() {
			@Override
			public IPath getDefaultFileFolder(MDFOutermostPackage outermostPackage) {
				return Path.fromOSString(_local.getPath());
			}

			@Override
			public IPath readLocation(MDFFile file, boolean fromBackup, IPath backupFolder) {
				return localLocation(fromBackup ? backupFolder.toFile() : _local, file);
			}
		};
	}

	@Override
	public IMDFResource getResource(MDFFile file) {
		return getResource(file, false);
	}

	@Override
	public IMDFResource getResource(MDFFile file, boolean forceTransfer) {
		return getResource(file, null, forceTransfer);
	}

	/**
	 * The server's copy is transferred when forced or when there is no local copy yet.
	 */
	@Override
	public IMDFResource getResource(MDFFile file, IPath location, boolean forceTransfer) {
		if (file.mdfGetFileID() == null) {
			return null;
		}
		File local = (location != null ? location : localLocation(_local, file)).toFile();
		if ((forceTransfer || !local.exists()) && stored(file).isFile()) {
			copy(stored(file), local);
		}
		return new Resource(file, local);
	}

	@Override
	public IRichTextResource getResource(MDFRichText richText) {
		return () -> richText;
	}

	@Override
	public boolean isManagedFile(MDFFile file) {
		return file.mdfGetFileID() != null && stored(file).isFile();
	}

	@Override
	public String calculateChecksum(File file) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public ResourceResult attachFile2MDFFileObject(MDFFileAttachParamter parameter) {
		File source = new File(parameter.getFilePath());
		if (!source.isFile()) {
			return new ResourceResult(ResourceResult.ResultType.ERROR, "no file " + source);
		}
		MDFFile file = parameter.getMDFFile();
		store(file, source, file.mdfGetFileID() != null ? file.mdfGetFileID() : UUIDFactory.generateGUID());
		return new ResourceResult(ResourceResult.ResultType.OK, file.mdfGetFileID());
	}

	/**
	 * Puts the file on the server under the file id and sets the file attributes from it.
	 */
	private void store(MDFFile file, File source, String fileId) {
		file.mdfSetFileID(fileId, this);
		copy(source, stored(file));
		file.mdfSetOrigFileName(source.getName(), this);
		file.mdfSetFileSize(source.length(), this);
		file.mdfSetCheckSum(calculateChecksum(source), this);
		file.mdfSetFileCreationTime(new Date(source.lastModified()), this);
		file.mdfSetFileLastModificationTime(new Date(source.lastModified()), this);
	}

	private static void copy(File source, File target) {
		try {
			Files.createDirectories(target.getParentFile().toPath());
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void getFilesSynchronous(Set<IMDFResource> resources, boolean forceTransfer, IProgressMonitor monitor) {
		for (IMDFResource resource : resources) {
			getResource(resource.getMDFFile(), Path.fromOSString(resource.getFile().getPath()), forceTransfer);
		}
	}

	@Override
	public void putFiles(Map<IMDFResource, FileStoreData> fileData, long size, String comment, boolean showProgress, IProgressMonitor monitor) {
		for (IMDFResource resource : fileData.keySet()) {
			store(resource.getMDFFile(), resource.getFile(), UUIDFactory.generateGUID());
		}
	}

	@Override
	public void putFilesKeepFileId(Map<IMDFResource, FileStoreData> fileData, long size, boolean showProgress, IProgressMonitor monitor) {
		for (IMDFResource resource : fileData.keySet()) {
			store(resource.getMDFFile(), resource.getFile(), resource.getMDFFile().mdfGetFileID());
		}
	}

	/**
	 * A file whose server copy differs from the attached version has a newer version.
	 */
	@Override
	public void checkForNewerDocumentsAvailableInReposiotry(Collection<MDFFile2> files) {
		for (MDFFile2 file2 : files) {
			MDFFile file = (MDFFile) file2;
			if (file.mdfGetFileID() != null && stored(file).isFile() && !calculateChecksum(stored(file)).equals(file.mdfGetCheckSum())) {
				file.setHasNewVersion();
			}
		}
	}

	@Override
	public void checkForNewerDocumentsAvailableInReposiotry(MDFOutermostPackage outermostPackage) {
		checkForNewerDocumentsAvailableInReposiotry(files(outermostPackage));
	}

	/**
	 * A file whose local copy differs from the attached version has a newer version.
	 */
	@Override
	public void checkForNewerDocumentsAvailableLocally(MDFOutermostPackage outermostPackage) {
		for (MDFFile2 file2 : files(outermostPackage)) {
			MDFFile file = (MDFFile) file2;
			File local = file.mdfGetFileID() == null ? null : localLocation(_local, file).toFile();
			if (local != null && local.isFile() && !calculateChecksum(local).equals(file.mdfGetCheckSum())) {
				file.setHasNewVersion();
			}
		}
	}

	private static List<MDFFile2> files(MDFOutermostPackage outermostPackage) {
		List<MDFFile2> files = new ArrayList<MDFFile2>();
		for (MDFObject object : outermostPackage.getUUID2MDFObject().values()) {
			if (object instanceof MDFFile2) {
				files.add((MDFFile2) object);
			}
		}
		return files;
	}

	@Override
	public boolean hasRepositoryConnection(String contextId) {
		return _access.isConnected() && _access.getContext() != null && _access.getContext().getId().equals(contextId);
	}

	@Override
	public void readRichTextsFromMasterDB(MDFOutermostPackage outermostPackage, List<MDFRichText> richTexts) {
		for (MDFRichText richText : richTexts) {
			_richTexts.loadRichTextFromDB(richText);
		}
	}

	/**
	 * A file object with its local copy.
	 */
	private static class Resource implements IMDFResource {

		private final MDFFile _file;

		private final File _localCopy;

		Resource(MDFFile file, File localCopy) {
			_file = file;
			_localCopy = localCopy;
		}

		@Override
		public MDFFile getMDFFile() {
			return _file;
		}

		@Override
		public File getFile() {
			return _localCopy;
		}

		@Override
		public String getFileName() {
			return _file.mdfGetOrigFileName();
		}

		@Override
		public boolean hasLocalCopy() {
			return _localCopy.isFile();
		}

		@Override
		public String getCheckSum() {
			return _file.mdfGetCheckSum();
		}

		@Override
		public long getSize() {
			return _file.mdfGetFileSize();
		}
	}
}
