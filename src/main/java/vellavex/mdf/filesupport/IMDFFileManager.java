/*
 * File manager that IMDFModelAccess.getFileManager hands out. It resolves file objects and rich
 * texts to resources, attaches local files to file objects, and moves files between the repository
 * and local folders. It also checks for newer documents, either in the repository or locally.
 * Resource lookups come as overloads that add a forced transfer and a location, and bulk transfers
 * take a progress monitor.
 */
package vellavex.mdf.filesupport;

import vellavex.mdf.filesupport.richtext.IRichTextResource;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Transfers the files and rich texts of a model between the file repository and local folders.
 */
public interface IMDFFileManager {

    IFileLocationManager getFileLocationManager();

    IMDFResource getResource(MDFFile file);

    IMDFResource getResource(MDFFile file, boolean forceTransfer);

    IMDFResource getResource(MDFFile file, IPath location, boolean forceTransfer);

    IRichTextResource getResource(MDFRichText richText);

    boolean isManagedFile(MDFFile file);

    String calculateChecksum(File file);

    /**
     * The parameter pairs a local file path with the file object it is attached to.
     */
    ResourceResult attachFile2MDFFileObject(MDFFileAttachParamter parameter);

    void getFilesSynchronous(Set<IMDFResource> resources, boolean forceTransfer, IProgressMonitor monitor);

    /**
     * Each resource is uploaded with the checksum and size from its FileStoreData; the
     * keep-file-id variant takes no comment text.
     */
    void putFiles(Map<IMDFResource, FileStoreData> fileData, long size, String comment, boolean showProgress, IProgressMonitor monitor);

    void putFilesKeepFileId(Map<IMDFResource, FileStoreData> fileData, long size, boolean showProgress, IProgressMonitor monitor);

    void checkForNewerDocumentsAvailableInReposiotry(MDFOutermostPackage outermostPackage);

    void checkForNewerDocumentsAvailableInReposiotry(Collection<MDFFile2> files);

    void checkForNewerDocumentsAvailableLocally(MDFOutermostPackage outermostPackage);

    boolean hasRepositoryConnection(String contextId);

    void readRichTextsFromMasterDB(MDFOutermostPackage outermostPackage, List<MDFRichText> richTexts);
}
