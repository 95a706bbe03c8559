/*
 * Moves model documents and rich-text database files between a model, its local rich-text
 * workspace folder, ZIP archives and the repository. Export first works out which content is
 * missing locally: when online it fetches or loads that content, and when offline it records the
 * elements that own it as invalid. It then writes file locations or database files into a
 * caller-supplied ZipOutputArchive. Import extracts rich-text database files from an archive into
 * a destination folder, falls back to a stream-based unzip when the archive cannot be opened as
 * ZIP, and reports through the registered result printer. Store helpers collect local resources
 * with checksums and sizes for the file manager, and the rich-text helpers build resource and
 * storable sets for transfer operations.
 */
package vellavex.mdf.filesupport.importexport;

import vellavex.log.Log;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.filesupport.FileActionsInfoViewPrinterRegistry;
import vellavex.mdf.filesupport.FileStoreData;
import vellavex.mdf.filesupport.IFileLocationManager;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.filesupport.Messages;
import vellavex.mdf.filesupport.richtext.IRichTextResource;
import vellavex.mdf.filesupport.richtext.LoadableRichTextTransferData;
import vellavex.mdf.filesupport.richtext.OldFileBasedRichTextEntryHandler;
import vellavex.mdf.filesupport.richtext.RichTextExportResult;
import vellavex.mdf.filesupport.richtext.RichTextImportResult;
import vellavex.mdf.filesupport.richtext.StorableRichText;
import vellavex.mdf.filesupport.richtext.StorableRichTextTransferData;
import vellavex.mdf.filesupport.richtext.operations.RichTextLoadTransferOperation;
import vellavex.mdf.filesupport.richtext.operations.RichTextStoreTransferOperation;
import vellavex.mdf.filesupport.richtext.operations.RichTextTransferOperation;
import vellavex.utilities.Pair;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.fileaccess.FileUtil;
import vellavex.utilities.io.IOUtils;
import vellavex.utilities.io.ZIPUtil;
import vellavex.utilities.io.Zip64Util;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.archive.zip.ZipInputArchive;
import de.schlichtherle.io.archive.zip.ZipOutputArchive;
import de.schlichtherle.io.rof.SimpleReadOnlyFile;
import de.schlichtherle.util.zip.ZipEntry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFInputOutputUtils;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.MDFRichTextLocalDataBaseManager;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;

/**
 * Static helper whose only mutable state is the rich-text import switch; every method works on the
 * models, archives and monitors passed in.
 */
public class FileExportImportHelper {

  /**
   * Limits how many ZIP errors the rich-text export logs one by one. With 25 errors, the first 20
   * are logged and then one summary reports the remaining 5. With exactly 20 errors, all 20 are
   * logged and no summary is written.
   */
  private static final int MAX_LISTED_ERRORS = 20;
  /**
   * Share of the model's rich texts below which export reads from a temporary filtered copy
   * instead of the whole workspace database. For example, 30 of 100 gives 0.3, so a copy is made;
   * 80 of 100 gives 0.8, so the workspace files are zipped directly.
   */
  private static final float RICH_TEXT_REUSE_THRESHOLD = 0.75F;
  /**
   * MessageFormat pattern written into placeholder files; createDummyFile fills {0} with the
   * document's file name.
   */
  private static final String DUMMY_FILE_MESSAGE = "Dummy file - original file {0} could not be found when importing into database.";

  /**
   * Process-wide switch read only by importRichTextArchive; while it is false, archive imports
   * report success without extracting anything.
   */
  private static boolean richTextImportEnabled = true;

  /**
   * Convenience overload that runs the full export with a NullProgressMonitor, so no progress is
   * reported.
   */
  public static RichTextExportResult exportRichTextFiles(ZipOutputArchive zipOutputArchive, Map<String, MDFRichText> textIdToTextMap,
      Map<String, Set<Pair<String, MDFObject>>> textIdToObjectsMap, MDFOutermostPackage modelRoot, final boolean cleanUpBefore,
      final boolean exportFromCopy) {
    return exportRichTextFiles(zipOutputArchive, textIdToTextMap, textIdToObjectsMap, modelRoot, cleanUpBefore, exportFromCopy,
        new NullProgressMonitor());
  }

  /**
   * Returns null for an empty text map, so callers must handle null; otherwise it always returns a
   * result, carrying any I/O or SQL failure as its exception. The steps run in order: find texts
   * whose content is not present locally, load them (online) or mark their owners invalid
   * (offline), optionally build a filtered database copy, close connections, and zip every file in
   * the source folder whose name starts with richtextDB.
   */
  public static RichTextExportResult exportRichTextFiles(final ZipOutputArchive zipOutputArchive, final Map<String, MDFRichText> textIdToTextMap,
      final Map<String, Set<Pair<String, MDFObject>>> textIdToObjectsMap, final MDFOutermostPackage modelRoot, final boolean cleanUpBefore,
      final boolean exportFromCopy, final IProgressMonitor monitor) {

    if (textIdToTextMap.isEmpty())
    {
      return null;
    }

    Map<String, MDFRichText> offlineTextsMap = new HashMap<String, MDFRichText>();
    List<Pair<File, Throwable>> zipErrors = new ArrayList<Pair<File, Throwable>>();
    RichTextExportResult exportResult = new RichTextExportResult();

    for (Entry<String, MDFRichText> textIdToTextEntry : textIdToTextMap.entrySet())
    {
      String textId = textIdToTextEntry.getKey();
      MDFRichText text = textIdToTextEntry.getValue();

      // A text counts as needing content when its file id is non-empty, does not start with "_" or
      // ".", and no content is held locally. Elsewhere in this class, ids with those prefixes are
      // the ones treated as not yet committed.
      if ((text.getFileId() != null) && !text.getFileId().isEmpty()
          && !text.getFileId().startsWith("_") && !text.getFileId().startsWith(".")
          && text.getAllRichTextContent(false).isEmpty() && !offlineTextsMap.containsKey(textId))
      {
        offlineTextsMap.put(textId, text);
      }
    }

    if (!offlineTextsMap.isEmpty())
    {
      // Offline, content cannot be loaded, so only the owning elements are reported as invalid and
      // the export goes on with whatever the database holds.
      if (modelRoot.getDB().isInOfflineMode())
      {
        for (Map.Entry<String, MDFRichText> offlineRichTextEntry : offlineTextsMap.entrySet())
        {
          Set<Pair<String, MDFObject>> invalidElements = textIdToObjectsMap.get(offlineRichTextEntry.getKey());
          // Save all elements which references this rich text
          if ((invalidElements != null) && !invalidElements.isEmpty())
          {
            exportResult.getInvalidElements().addAll(invalidElements);
          }
        }
      }
      else // Online
      {
        // Online, the texts are turned into resources and loaded synchronously, so their content
        // reaches the database before its files are zipped.
        loadRichTexts(preapareRichTextsForLoading(new LoadableRichTextTransferData(offlineTextsMap.values())));
      }
    }

    File exportFolder = null;

    try
    {
      File richTextWorkspaceFolder = modelRoot.getRichTextWorkspaceDirectory();

      // The cleanup, limited to the ids being exported, runs only when cleanUpBefore is false.
      if (!cleanUpBefore)
      {
        MDFRichTextLocalDataBaseManager.cleanupRichTextDatabase(modelRoot, textIdToTextMap.keySet(), monitor);
      }

      if (exportFromCopy)
      {
        long allRichTextsCount = MDFRichTextLocalDataBaseManager.countRichTexts(modelRoot);

        // The count check keeps an empty database from being compared; with zero texts the
        // workspace folder itself is used.
        if ((allRichTextsCount > 0) && ((((double) textIdToTextMap.size()) / allRichTextsCount) < RICH_TEXT_REUSE_THRESHOLD))
        {
          Log.trace("Createing temporary HSQL DB for richtext export");
          Path parentPath = new Path(richTextWorkspaceFolder.getParent());
          // The copy is a sibling folder of the workspace folder and is removed in the finally
          // block, even when zipping fails.
          exportFolder = parentPath.append("tempExportDatabase").toFile();
          MDFRichTextLocalDataBaseManager.copyRichTexts(richTextWorkspaceFolder, exportFolder, textIdToTextMap.keySet());
          MDFRichTextLocalDataBaseManager.closeConnection(exportFolder);
        }
      }

      // Connections to both the copy and the model's database are closed before their files are
      // read from disk.
      MDFRichTextLocalDataBaseManager.closeConnection(modelRoot);

      // Only the temporary copy is deleted afterwards, never the workspace folder
      File sourceFolder = (exportFolder != null) ? exportFolder : richTextWorkspaceFolder;

      if (sourceFolder.exists())
      {
        // Only plain files whose names start with richtextDB are selected; subfolders are never
        // added.
        File[] exportFiles = sourceFolder.listFiles(new FileFilter()
          {

            @Override
            public boolean accept(File pathname)
            {
              if (pathname.isFile() && pathname.getName().startsWith("richtextDB"))
              {
                return true;
              }
              else
              {
                return false;
              }
            }
          });

        for (File exportFile : exportFiles)
        {
          monitor.worked(10);
          // The offset is the folder path length plus one separator. For /w/rt it is 6, the number
          // of characters that come before richtextDB.data in /w/rt/richtextDB.data. Per-file
          // failures are collected in zipErrors rather than thrown, and each file advances the
          // monitor by 10.
          Zip64Util.addFileRecursively(zipOutputArchive, null, exportFile, sourceFolder.getAbsolutePath().length() + 1, null, null, zipErrors,
              null);
        }

        // Counting starts at 1, so the cap check fires on the 20th logged error.
        int errorCount = 1;

        for (Pair<File, Throwable> error : zipErrors)
        {
          Log.logException(Messages.getString("FielExportImport.zip.error"), error.getValue2());
          if ((errorCount == MAX_LISTED_ERRORS) && (zipErrors.size() != MAX_LISTED_ERRORS))
          {
            Log.errorMessage(Messages.getString("FileExportImport.repeat.error.message", zipErrors.size() - MAX_LISTED_ERRORS));
            break;
          }

          errorCount++;
        }
      }
      else
      {
        // A missing source folder is only logged; the result then carries no exception and no
        // invalid elements from this step.
        Log.errorMessage("Could not find local database with rich text information for model {0}", modelRoot);
      }
    }
    catch (IOException ex)
    {
      Log.logException(Messages.getString("FileExportImport.message.exception"), ex);
      exportResult.setException(ex);
    }
    catch (SQLException e)
    {
      // A SQL failure is logged and recorded in the returned result.
      Log.logException(Messages.getString("RichText.databse.clean.error"), e);
      exportResult.setException(new IOException(e));
    }
    finally
    {
      // Only the temporary copy is removed here; when no copy was made, exportFolder is still
      // null.
      if (exportFolder != null)
      {
        FileUtil.deleteDir(exportFolder);
      }
    }

    return exportResult;
  }

  /**
   * Each key is a serialized rich-text expression, and each value pairs a string with the UUID of
   * an owning element. If two keys yield the same text UUID, the later text replaces the earlier
   * one while both owner sets are merged under that UUID. The conversion then delegates to the
   * monitor-less export.
   */
  public static RichTextExportResult exportRichTextFiles(final ZipOutputArchive zipOutputArchive, final Map<String, Set<Pair<String, String>>> richTextMapForExport,
      final MDFOutermostPackage rootModel, final boolean cleanUpBefore, final boolean exportFromCopy) {

    Map<String, MDFRichText> textIdToTextMap = new HashMap<String, MDFRichText>();
    Map<String, Set<Pair<String, MDFObject>>> textIdToObjects = new HashMap<String, Set<Pair<String, MDFObject>>>();

    // Convert from string to MDFRichText objects
    for (Entry<String, Set<Pair<String, String>>> richTextEntry : richTextMapForExport.entrySet())
    {
      MDFRichText convertedRichText = MDFInputOutputUtils.convertExpressionToRichText(richTextEntry.getKey());
      convertedRichText.setOutermostPackage(rootModel);
      textIdToTextMap.put(convertedRichText.getUUID(), convertedRichText);

      for (Pair<String, String> contextInfo : richTextEntry.getValue())
      {
        MDFObject contextObject = rootModel.getElementByUUID(contextInfo.getValue2());

        // The owner set is created lazily the first time a text UUID is seen.
        if (textIdToObjects.get(convertedRichText.getUUID()) == null)
        {
          Set<Pair<String, MDFObject>> objectSet = new HashSet<Pair<String, MDFObject>>();
          textIdToObjects.put(convertedRichText.getUUID(), objectSet);
        }

        textIdToObjects.get(convertedRichText.getUUID()).add(new Pair<String, MDFObject>(contextInfo.getValue1(), contextObject));
      }
    }

    return exportRichTextFiles(zipOutputArchive, textIdToTextMap, textIdToObjects, rootModel, cleanUpBefore, exportFromCopy);
  }

  /**
   * Convenience overload that reports no progress.
   */
  public static FileExportResult exportFiles(final ZipOutputArchive zipOutputArchive, final Set<MDFFile> mdfFiles, final boolean onlyManagedFiles,
      final boolean fromBackup) {
    return exportFiles(zipOutputArchive, mdfFiles, onlyManagedFiles, fromBackup, new NullProgressMonitor());
  }

  /**
   * Returns null when no files are given; otherwise it returns a result recording file-to-element
   * mappings, invalid elements and any I/O exception. The root is taken from the first file, so
   * all files are expected to share one outermost package. Flow: resolve each file's resource,
   * fetch missing or outdated content (or invalidate it offline), redirect reused files to their
   * newest local copy, then zip unmanaged and managed locations.
   */
  public static FileExportResult exportFiles(final ZipOutputArchive zipOutputArchive, final Set<MDFFile> mdfFiles, final boolean onlyManagedFiles,
      final boolean fromBackup, final IProgressMonitor monitor) {

    Set<IMDFResource> fileResources = new HashSet<IMDFResource>();
    List<String> exclude = new ArrayList<String>();
    List<Pair<File, Throwable>> errors = new ArrayList<Pair<File, Throwable>>();
    Set<MDFFile> reUseMDFFiles = new HashSet<MDFFile>();
    Map<MDFFile, File> managedFilesLocations = new HashMap<MDFFile, File>();
    Map<MDFFile, File> unmanagedFileLocations = new HashMap<MDFFile, File>();
    IPath backupLocation = null;
    Set<MDFFile> reUsesProcessedFiles = new HashSet<MDFFile>();
    Set<MDFFile> reUsesForLoad = new HashSet<MDFFile>();
    FileExportResult result = new FileExportResult();

    // Entries named .svn are excluded from every recursive addition.
    exclude.add(".svn");

    try
    {
      if (mdfFiles.isEmpty())
      {
        return null;
      }

      MDFOutermostPackage root = mdfFiles.iterator().next().mdfGetOutermostPackage();

      // Backup exports skip the newer-document checks and read from the backup folder instead.
      if (!fromBackup)
      {
        checkForNewerDocuments(root);
      }
      IMDFFileManager fileManager = root.getFileManager();
      Set<MDFFile> processedFiles = null;

      if (onlyManagedFiles)
      {
        processedFiles = getManagedFiles(mdfFiles, fileManager);
      }
      else
      {
        processedFiles = mdfFiles;
      }

      for (MDFFile mdfFile : processedFiles)
      {
        // Reuse is recorded before the removed check, so removed files still start a reuse-group
        // search.
        if (MDFObjectUtil.isReUsed(mdfFile))
        {
          reUseMDFFiles.add(mdfFile);
        }

        if (mdfFile.mdfIsRemoved())
        {
          continue;
        }

        IMDFResource fileResource = null;

        // The backup location is the default file folder plus "backup". It is computed anew for
        // each file and deleted in the finally block after the export.
        if (fromBackup)
        {
          IFileLocationManager locationManager = fileManager.getFileLocationManager();
          backupLocation = locationManager.getDefaultFileFolder(root).append("backup");
          fileResource = fileManager.getResource(mdfFile, locationManager.readLocation(mdfFile, true, backupLocation), false);
        }
        else
        {
          fileResource = mdfFile.getFile(false);
        }

        if (fileResource != null)
        {
          if (fileManager.isManagedFile(mdfFile))
          {
            managedFilesLocations.put(mdfFile, fileResource.getFile());
          }
          else
          {
            unmanagedFileLocations.put(mdfFile, fileResource.getFile());
          }

          result.addFileToMDFFile(fileResource.getFile(), mdfFile);

          // A resource is fetched when it has no local copy, or when its stored checksum differs
          // from the checksum of the local file.
          if (!fileResource.hasLocalCopy())
          {
            fileResources.add(fileResource);
          }
          else if (!fileResource.getCheckSum().equals(fileManager.calculateChecksum(fileResource.getFile())))
          {
            fileResources.add(fileResource);
          }
        }
        else
        {
          // A file without a resource cannot be exported and is reported as invalid.
          result.addInvalidElement(mdfFile);
        }

        // Update progress monitor
        monitor.worked(100);
      }

      // FETCH DOCUMENTS
      if (!fileResources.isEmpty())
      {
        // Offline, nothing can be fetched, so each such file is reported invalid and dropped from
        // whichever location map holds it, keeping missing or outdated copies out of the archive.
        if (root.getDB().isInOfflineMode())
        {
          for (IMDFResource offlineDocument : fileResources)
          {
            result.addInvalidElement(offlineDocument.getMDFFile());

            if (unmanagedFileLocations.containsKey(offlineDocument.getMDFFile()))
            {
              unmanagedFileLocations.remove(offlineDocument.getMDFFile());
            }
            else if (managedFilesLocations.containsKey(offlineDocument.getMDFFile()))
            {
              managedFilesLocations.remove(offlineDocument.getMDFFile());
            }
          }
        }
        else
        {
          // The fetch uses its own NullProgressMonitor, so the caller's monitor does not advance
          // during it.
          fileManager.getFilesSynchronous(fileResources, false, new NullProgressMonitor());
        }
      }

      // Add reUses
      if (!reUseMDFFiles.isEmpty())
      {
        // For each reuse group, the local copy with the latest modification time is chosen, and
        // every group member already present in a location map is pointed at it. For example, A
        // modified at 100 and B at 200 both map to B's file. The processed set stops a group from
        // being handled again when another of its members comes up.
        for (MDFFile reUseFile : reUseMDFFiles)
        {
          if (reUsesProcessedFiles.contains(reUseFile))
          {
            continue;
          }

          File reUse = null;
          Set<MDFFile> reUsesOfReUseFile = MDFObjectUtil.getReUsesOfObject(reUseFile);

          // Find most recent file option
          for (MDFFile reUse_ : reUsesOfReUseFile)
          {
            reUsesProcessedFiles.add(reUse_);

            IMDFResource reUseMDFResource = reUse_.getFile(false);

            if ((reUseMDFResource != null) && reUseMDFResource.hasLocalCopy())
            {
              File reUseFile_ = reUseMDFResource.getFile();

              if (reUse == null)
              {
                reUse = reUseFile_;
              }
              else
              {
                // On equal timestamps, the copy found first is kept.
                if (!reUse.equals(reUseFile_) && (reUse.lastModified() < reUseFile_.lastModified()))
                {
                  reUse = reUseFile_;
                }
              }
            }
          }

          if (reUse != null)
          {
            for (MDFFile reUse_ : reUsesOfReUseFile)
            {
              if (unmanagedFileLocations.containsKey(reUse_))
              {
                unmanagedFileLocations.put(reUse_, reUse);
              }
              else if (managedFilesLocations.containsKey(reUse_))
              {
                managedFilesLocations.put(reUse_, reUse);
              }
            }
          }
        }
      }

      // Copy unmanaged
      if (!onlyManagedFiles)
      {
        // Add files to ZIP
        addFilesToArchive(zipOutputArchive, unmanagedFileLocations, exclude, errors);
      }
      // Copy managed
      addFilesToArchive(zipOutputArchive, managedFilesLocations, exclude, errors);
    }
    catch (IOException ex)
    {
      Log.logException(Messages.getString("FileExportImport.message.exception"), ex);
      result.setException(ex);
    }
    finally
    {
      if (backupLocation != null)
      {
        FileUtil.deleteDir(backupLocation.toFile());
      }
    }

    return result;
  }

  /**
   * The repository check runs before the local check.
   */
  private static void checkForNewerDocuments(MDFOutermostPackage root) {
    IMDFFileManager fileManager = root.getFileManager();
    fileManager.checkForNewerDocumentsAvailableInReposiotry(root);
    fileManager.checkForNewerDocumentsAvailableLocally(root);
  }

  /**
   * Returns a new set and leaves the input set unchanged.
   */
  private static Set<MDFFile> getManagedFiles(Set<MDFFile> mdfFiles, IMDFFileManager fileManager) {
    Set<MDFFile> managedFiles = new HashSet<MDFFile>();

    for (MDFFile file : mdfFiles)
    {
      if (fileManager.isManagedFile(file))
      {
        managedFiles.add(file);
      }
    }

    return managedFiles;
  }

  /**
   * Each file's element id is passed along with it, and the offset is its parent path length plus
   * one. Failures go into errors; only an IOException thrown by the ZIP utility leaves this loop.
   */
  private static void addFilesToArchive(ZipOutputArchive zipOutputArchive, Map<MDFFile, File> filesMap, List<String> exclude,
      List<Pair<File, Throwable>> errors) throws IOException {

    for (Entry<MDFFile, File> fileEntry : filesMap.entrySet())
    {
      String id = fileEntry.getKey().mdfGetFileID();
      File file = fileEntry.getValue();
      Zip64Util.addFileRecursively(zipOutputArchive, id, file, file.getParent().length() + 1, exclude, null, errors, null);
    }
  }

  /**
   * Does nothing for an empty collection, not even notify the printer. Texts without a UUID are
   * left out of the id filter. Any exception is logged rather than thrown, and a registered
   * printer is always notified, with ZIP errors only when the import returned a status.
   */
  public static void importRichTexts(final File zipFile, final Collection<MDFRichText> richTexts, final String destination) {

    if (richTexts.isEmpty())
    {
      return;
    }

    Set<String> uuids = new HashSet<String>();

    for (MDFRichText richText : richTexts)
    {
      if (richText.getUUID() != null)
      {
        uuids.add(richText.getUUID());
      }
    }

    IResultStatus<List<Pair<File, Throwable>>> result = null;

    try
    {
      result = importRichTextArchive(zipFile, uuids, destination, new NullProgressMonitor());
    }
    catch (Exception ex)
    {
      Log.logException(Messages.getString("FileExportImport.message.exception"), ex);
    }
    finally
    {
      if (FileActionsInfoViewPrinterRegistry.getResultPriniter() != null)
      {
        RichTextImportResult fileResult = new RichTextImportResult();

        if (result != null)
        {
          fileResult.setZipErrors(result.getResult());
        }

        FileActionsInfoViewPrinterRegistry.getResultPriniter().printRichTextImportResult(fileResult);
      }
    }
  }

  /**
   * Unlike importRichTexts, this has no early return and passes an empty id set, so the printer is
   * notified on every call.
   */
  public static void importAllRichTexts(final File zipFile, final String destination, final IProgressMonitor monitor) {
    IResultStatus<List<Pair<File, Throwable>>> result = null;

    try
    {
      result = importRichTextArchive(zipFile, Collections.<String> emptySet(), destination, monitor);
    }
    catch (Exception ex)
    {
      Log.logException(Messages.getString("FileExportImport.message.exception"), ex);
    }
    finally
    {
      if (FileActionsInfoViewPrinterRegistry.getResultPriniter() != null)
      {
        RichTextImportResult fileResult = new RichTextImportResult();

        if (result != null) {
       fileResult.setZipErrors(result.getResult());
      }

        FileActionsInfoViewPrinterRegistry.getResultPriniter().printRichTextImportResult(fileResult);
      }
    }
  }

  /**
   * Extraction is attempted first with a random-access ZipInputArchive read as UTF-8, copying the
   * four named database files when present. A ZipException from opening or extracting switches to
   * the stream-based unzip, which uses the given ids, the four entry names listed there and the
   * file-based entry handler. The archive is closed only if it was opened.
   */
  private static IResultStatus<List<Pair<File, Throwable>>> importRichTextArchive(final File richTextArchive, final Set<String> richTextIds, final String destinationFolderName, final IProgressMonitor monitor)
      throws IOException {
    if (richTextImportEnabled && ZIPUtil.isZipArchive(richTextArchive))
    {
      File destinationFolder = new File(destinationFolderName);
      OldFileBasedRichTextEntryHandler richTextHandler = new OldFileBasedRichTextEntryHandler(destinationFolder);
      ZipInputArchive zipInputArchive = null;

      try
      {
        zipInputArchive = new ZipInputArchive(new SimpleReadOnlyFile(richTextArchive), "UTF-8", false, false);
        extractArchiveEntry(zipInputArchive, "richtextDB.lobs", destinationFolder, monitor);
        extractArchiveEntry(zipInputArchive, "richtextDB.data", destinationFolder, monitor);
        extractArchiveEntry(zipInputArchive, "richtextDB.script", destinationFolder, monitor);
        extractArchiveEntry(zipInputArchive, "richtextDB.properties", destinationFolder, monitor);

        return ResultStatus.createOK();
      }
      catch (ZipException e)
      {
        Set<String> filterEntries = new HashSet<String>();
        filterEntries.add("modelfile_V2");
        filterEntries.add("modelfile");
        filterEntries.add("managedfile");
        filterEntries.add("unmanagedfile");

        return ZIPUtil.unzipEntries(new ZipInputStream(new FileInputStream(richTextArchive)), richTextIds, filterEntries, destinationFolder,
            true, false, richTextHandler, monitor);
      }
      finally
      {
        if (zipInputArchive != null)
        {
          zipInputArchive.close();
        }
      }
    }
    else
    {
      // With rich-text import disabled, or for a file that is not a ZIP archive, nothing is
      // imported and success is still reported with an empty error list.
      return ResultStatus.createOK(Collections.<Pair<File, Throwable>> emptyList());
    }
  }

  /**
   * A missing entry is a no-op, a directory entry creates the folder, and a file entry is copied
   * to the same relative name under the destination.
   */
  private static void extractArchiveEntry(ZipInputArchive zipInputArchive, String path, File destinationFolder, final IProgressMonitor monitor) throws IOException {
    ZipEntry richTextEntry = zipInputArchive.getEntry(path);

    if (richTextEntry != null)
    {
      if (richTextEntry.isDirectory())
      {
        new File(destinationFolder, richTextEntry.getName()).mkdirs();
      }
      else
      {
        File entryDestination = new File(destinationFolder, richTextEntry.getName());
        // The parent folders must exist before the FileOutputStream can create the file.
        entryDestination.getParentFile().mkdirs();
        IOUtils.copy(zipInputArchive.getInputStream(richTextEntry), new FileOutputStream(entryDestination), false, true, monitor);
      }
    }
  }

  public static void disableRichtTextImport() {
    richTextImportEnabled = false;
  }

  public static void enableRichtTextImport() {
    richTextImportEnabled = true;
  }

  public static boolean isRichTextImportEnabled() {
    return richTextImportEnabled;
  }

  /**
   * The root itself is added when it is a file. All instances of the given type under it are then
   * gathered with dynamic loading turned off. Each instance is cast to MDFFile, so the type must
   * name a file type or a ClassCastException follows. Using a set absorbs the root being found
   * twice.
   */
  public static void pareseFileObjectsOfType(final String type, final MDFObject rootElement, final Set<MDFFile> fileSet) {
    if (rootElement instanceof MDFFile)
    {
      fileSet.add((MDFFile) rootElement);
    }

    ICallable<Boolean, RuntimeException> runnable = new ICallable<Boolean, RuntimeException>()
      {

        @Override
        public Boolean call() {
          Set<MDFObject> files = MDFObjectUtil.getAllInstancesOfType(type, rootElement, true);

          for (MDFObject file : files)
          {
            fileSet.add((MDFFile) file);
          }

          return true;
        }
      };

    rootElement.mdfGetOutermostPackage().runWithDisabledDynamicLoad(runnable);
  }

  /**
   * Stores the documents under new file ids.
   */
  public static void storeImportedFilesInRepository(MDFObject importedRoot, final IProgressMonitor monitor) {
    storeImportedFiles(importedRoot, false, monitor);
  }

  /**
   * Stores the documents while keeping their current file ids.
   */
  public static void storeImportedFilesInRepositoryKeepFileId(MDFObject importedRoot, final IProgressMonitor monitor) {
    storeImportedFiles(importedRoot, true, monitor);
  }

  /**
   * Walks every object in the root's outermost package, not only those under importedRoot. Each
   * document with a local copy is collected with its size and checksum, computed when missing, and
   * the sizes are summed. For example, files of 1000 and 500 bytes give a total of 1500. Documents
   * without a local copy become placeholders only when the system property allows it. An empty
   * collection skips the file manager call.
   */
  private static void storeImportedFiles(MDFObject importedRoot, boolean keepFileId, final IProgressMonitor monitor) {
    IMDFFileManager fileManager = importedRoot.mdfGetOutermostPackage().getFileManager();
    Map<String, MDFObject> objectMap = importedRoot.mdfGetOutermostPackage().getUUID2MDFObject();
    long size = 0;

    Map<IMDFResource, FileStoreData> fileData = new HashMap<IMDFResource, FileStoreData>();

    for (MDFObject object : objectMap.values())
    {
      if (object instanceof MDFFile)
      {
        IMDFResource resource = ((MDFFile) object).getFile(false);

        if ((resource != null) && resource.hasLocalCopy())
        {
          size += resource.getSize();

          String checkSum = resource.getCheckSum();

          if ((checkSum == null) || checkSum.isEmpty())
          {
            checkSum = fileManager.calculateChecksum(resource.getFile());
          }

          fileData.put(resource, new FileStoreData(checkSum, resource.getSize()));
        }
        else if (isDummyFileCreationEnabled() && true && resource != null)
        {
          createDummyFile(resource);
        }
      }
    }

    if (fileData.isEmpty())
    {
      return;
    }

    if (keepFileId)
    {
      fileManager.putFilesKeepFileId(fileData, size, true, monitor);
    }
    else
    {
      fileManager.putFiles(fileData, size, "", true, monitor);
    }
  }

  /**
   * Writes the placeholder message, naming the missing file, into the resource's file, creating
   * parent folders and the file as needed and overwriting any existing content. I/O failures are
   * logged and the method goes on. A leading "_" is then removed from the file id, so "_abc"
   * becomes "abc", and a warning is logged.
   */
  private static void createDummyFile(IMDFResource resource) {
    MDFFile mdfFile = resource.getMDFFile();
    File dummyFile = resource.getFile();
    String dummyText = MessageFormat.format(DUMMY_FILE_MESSAGE, new Object[] { mdfFile.getFile(false).getFileName() });

    if (!dummyFile.exists())
    {
      try
      {
        File dummyFileFolder = dummyFile.getParentFile();

        if (!dummyFileFolder.exists())
        {
          dummyFileFolder.mkdirs();
        }

        dummyFile.createNewFile();
      }
      catch (IOException ex)
      {
        Log.errorMessage(ex.getMessage(), ex);
      }
    }

    try (FileWriter fileWriter = new FileWriter(dummyFile); BufferedWriter writer = new BufferedWriter(fileWriter)) {
      writer.write(dummyText);
  } catch (IOException ex)
    {
      Log.errorMessage(ex.getMessage(), ex);
    }

    if (mdfFile.mdfGetFileID().startsWith("_"))
    {
      mdfFile.mdfSetFileID(mdfFile.mdfGetFileID().substring(1), mdfFile.mdfGetOutermostPackage().getFileManager());
    }

    Log.warning(Messages.getString("FileExportImportHelper.message.dummyFileAdded"), mdfFile.getFile(false).getFileName());
  }

  /**
   * Same as the object-based variant, but only for the given files, with new file ids and no
   * placeholder creation.
   */
  public static void storeImportedFilesInRepository(Set<MDFFile> mdfFiles, MDFOutermostPackage rootElement, IProgressMonitor monitor) {
    storeFilesOfPackage(mdfFiles, rootElement, false, monitor);
  }

  /**
   * Collects size and checksum for each file with a local copy, computing the checksum when it is
   * empty. keepVersion chooses between keeping file ids and assigning new ones, and nothing is
   * sent when no file has a local copy.
   */
  private static void storeFilesOfPackage(Set<MDFFile> mdfFiles, MDFOutermostPackage rootElement, boolean keepVersion, IProgressMonitor monitor) {
    long size = 0;
    Map<IMDFResource, FileStoreData> fileData = new HashMap<IMDFResource, FileStoreData>();
    IMDFFileManager fileManager = rootElement.getFileManager();

    for (MDFFile mdfFile : mdfFiles)
    {
      IMDFResource resource = mdfFile.getFile(false);

      if ((resource != null) && resource.hasLocalCopy())
      {
        size += resource.getSize();

        String checkSum = resource.getCheckSum();

        if ((checkSum == null) || checkSum.isEmpty())
        {
          checkSum = fileManager.calculateChecksum(resource.getFile());
        }

        fileData.put(resource, new FileStoreData(checkSum, resource.getSize()));
      }
    }

    if (fileData.isEmpty())
    {
      return;
    }

    if (keepVersion)
    {
      fileManager.putFilesKeepFileId(fileData, size, true, monitor); // Keep fileId the same
    }
    else
    {
      fileManager.putFiles(fileData, size, "", true, monitor);
    }
  }

  /**
   * Stores the given files while keeping their current file ids.
   */
  public static void storeImportedFilesInRepositoryKeepFileId(Set<MDFFile> mdfFiles, MDFOutermostPackage rootElement, IProgressMonitor monitor) {
    storeFilesOfPackage(mdfFiles, rootElement, true, monitor);
  }

  /**
   * Stores the rich texts under new file ids and returns the ids from the operation's result.
   */
  public static Set<String> storeImportedRichTextsInRepository(MDFObject importedRoot, List<StorableRichText> storableRichText) {
    return storeRichTextsOfObject(importedRoot, storableRichText, false);
  }

  /**
   * Stores the rich texts while keeping their file ids.
   */
  public static Set<String> storeImportedRichTextsInRepositoryKeepFileId(MDFObject importedRoot, List<StorableRichText> storableRichText) {
    return storeRichTextsOfObject(importedRoot, storableRichText, true);
  }

  /**
   * Returns null when importedRoot is null or the operation throws; importedRoot is otherwise
   * unused. A non-OK status is logged, but its result is still cast and returned, so callers must
   * expect null.
   */
  private static Set<String> storeRichTextsOfObject(MDFObject importedRoot, List<StorableRichText> storableRichText,
      boolean keepVersion) {

    if (importedRoot != null)
    {
      RichTextStoreTransferOperation richTextStoreOperation = new RichTextStoreTransferOperation("Store richtext files", storableRichText, keepVersion);

      try
      {
        IResultStatus status = richTextStoreOperation.execute(new NullProgressMonitor(), null);
        if (!status.isOK())
        {
          Log.errorMessage(status.getMessage());
        }
        return (Set<String>) status.getResult();
      }
      catch (ExecutionException e)
      {
        Log.logException("", e);

      }
    }
    return null;
  }

  /**
   * Does nothing without a bridge on the master model. For each valid UUID (map values are
   * unused), it collects that master object's rich texts whose ids are non-null and do not start
   * with "_" or "."; empty ids pass this test. The local model then reads these texts from the
   * master database. Storable texts of the same objects are then stored under the master's first
   * root, so the master needs at least one root.
   */
  public static void importRichTextsFromMasterDatabase(final MDFOutermostPackage localDatabaseRoot, final MDFOutermostPackage masterDatabaseRoot,
      final Map<String, String> validUuidsMap) {
    IMDFModelBridge bridge = masterDatabaseRoot.getBridge();

    if (bridge == null)
    {
      return;
    }

    List<MDFRichText> imporRichTexts = new ArrayList<MDFRichText>();
    Set<MDFObject> allValidObejcts = new HashSet<MDFObject>();

    for (String validUuid : validUuidsMap.keySet())
    {
      MDFObject obejct = masterDatabaseRoot.getElementByUUID(validUuid);
      allValidObejcts.add(obejct);

      try
      {
        @SuppressWarnings("unchecked")
        Map<String, MDFRichText> richTextMap = ((XMI11WriterSAX2) bridge.getXMIWriter()).getMDFRichTextAttributes(obejct, false);

        if (richTextMap != null)
        {
          for (MDFRichText richText : richTextMap.values())
          {
            if (((richText.getFileId() != null) && !richText.getFileId().startsWith("_") && !richText.getFileId().startsWith(
                ".")))

            {
              imporRichTexts.add(richText);
            }
          }
        }
      }
      catch (SAXException e)
      {
        Log.logException("", e);
      }
    }

    localDatabaseRoot.getFileManager().readRichTextsFromMasterDB(localDatabaseRoot, imporRichTexts);

    List<StorableRichText> richTextsMustStored = new ArrayList<StorableRichText>();

    for (MDFObject objectMustRead : allValidObejcts)
    {
      List<StorableRichText> richTextsForObject = collectRichTextsMustBeStored(objectMustRead, masterDatabaseRoot.getBridge(), false);

      if (!richTextsForObject.isEmpty())
      {
        richTextsMustStored.addAll(richTextsForObject);
      }
    }

    storeImportedRichTextsInRepository(masterDatabaseRoot.getRoots().iterator().next(), richTextsMustStored);
  }

  /**
   * Unlike the import methods, this does not check for a registered printer, so one must be
   * registered before calling.
   */
  public static void resetConfirmationOfImportOfMangedFiles() {
    FileActionsInfoViewPrinterRegistry.getResultPriniter().resetShowFileActionQuestionWithToggle();
  }

  /**
   * Returns the loadable resources for the object's rich-text attributes. An unavailable attribute
   * map or a SAX failure gives an empty set.
   */
  public static Set<IRichTextResource> readAllRichTextsAttributesMustBeLoaded(MDFObject object) {
    IMDFModelBridge bridge = object.mdfGetOutermostPackage().getBridge();
    try
    {
      @SuppressWarnings("unchecked")
      Map<String, MDFRichText> richTextMap = ((XMI11WriterSAX2) bridge.getXMIWriter()).getMDFRichTextAttributes(object, false);

      if (richTextMap != null)
      {
        return preapareRichTextsForLoading(new LoadableRichTextTransferData(richTextMap.values()));
      }
    }
    catch (SAXException e)
    {
      Log.logException("", e);
    }
    return Collections.emptySet();
  }

  /**
   * Only builds the resource set and loads nothing; loadRichTexts performs the load. A text is
   * kept when its id is non-empty and lacks the "_" and "." prefixes, the transfer data has a
   * context id, the text was not loaded from the database, and its owner model has a file manager
   * and is online.
   */
  public static Set<IRichTextResource> preapareRichTextsForLoading(LoadableRichTextTransferData transferData) {
    Set<IRichTextResource> resources = new HashSet<IRichTextResource>();

    for (MDFRichText text : transferData.getLoadableRichTexts())
    {
      String fileId = text.getFileId();
      if ((fileId != null) && !fileId.isEmpty() && !fileId.startsWith("_")
          && !fileId.startsWith(".") && (transferData.getContextId() != null) && !text.isLoadedFromDatabase())
      {
        MDFOutermostPackage ownerModel = text.getOutermostPackage();

        if ((ownerModel != null) && (ownerModel.getFileManager() != null) && !ownerModel.getDB().isInOfflineMode())
        {
          IRichTextResource resource = ownerModel.getFileManager().getResource(text);

          if (resource != null)
          {
            resources.add(resource);
          }
        }
      }
    }
    return resources;
  }

  /**
   * Scans every object in the package's UUID map, not only the rich-text owners.
   */
  public static List<StorableRichText> collectRichTextsMustBeStored(MDFOutermostPackage rootElement) {
    List<StorableRichText> richTexts = new ArrayList<StorableRichText>();
    Map<String, MDFObject> objectMap = rootElement.getUUID2MDFObject();
    IMDFModelBridge bridge = rootElement.getBridge();

    for (MDFObject object : objectMap.values())
    {
      List<StorableRichText> richTextsForObject = collectRichTextsMustBeStored(object, bridge, false);

      if (!richTextsForObject.isEmpty())
      {
        richTexts.addAll(richTextsForObject);
      }
    }

    return richTexts;
  }

  /**
   * An owner listed under several texts is processed once per listing, so the returned list can
   * contain duplicates.
   */
  public static List<StorableRichText> collectRichTextsMustBeStored(MDFOutermostPackage rootElement,
      Map<String, Set<Pair<String, MDFObject>>> contextInfo) {
    List<StorableRichText> richTexts = new ArrayList<StorableRichText>();
    IMDFModelBridge bridge = rootElement.getBridge();

    for (Set<Pair<String, MDFObject>> attributeWithOwnerSet : contextInfo.values())
    {
      for (Pair<String, MDFObject> ownerInfo : attributeWithOwnerSet)
      {
        List<StorableRichText> richTextsForObject = collectRichTextsMustBeStored(ownerInfo.getValue2(), bridge, false);

        if (!richTextsForObject.isEmpty())
        {
          richTexts.addAll(richTextsForObject);
        }
      }
    }

    return richTexts;
  }

  /**
   * A SAX failure or a missing attribute map gives an empty list, which callers treat the same as
   * having no rich texts.
   */
  public static List<StorableRichText> collectRichTextsMustBeStored(MDFObject object, IMDFModelBridge<Object, Object, Object> bridge, boolean checkOnlyForNotCommitedIds) {
    try
    {
      Map<String, MDFRichText> richTextMap = ((XMI11WriterSAX2) bridge.getXMIWriter()).getMDFRichTextAttributes(object, false);

      if (richTextMap != null)
      {
        return prepareRichTxtForStoring(new StorableRichTextTransferData(object, richTextMap, true, checkOnlyForNotCommitedIds));
      }
    }
    catch (SAXException e)
    {
      Log.logException("", e);
    }

    return Collections.emptyList();
  }

  /**
   * Shares the class lock with loadRichTexts, so preparing and loading never overlap. Null data
   * gives an empty list. Texts without a package, file manager or resource are skipped. An invalid
   * id is only warned about; the text is still prepared. With the check flag set, "_42" is kept
   * while "42" is skipped as committed.
   */
  public static synchronized List<StorableRichText> prepareRichTxtForStoring(StorableRichTextTransferData transferData) {
    List<StorableRichText> richTexts = new ArrayList<StorableRichText>();
    if (transferData == null)
    {
      return richTexts; 
    }
    else
    {
      for (Entry<String, MDFRichText> entry : transferData.getStorableRichTexts().entrySet())
      {
        String attributeName = entry.getKey();
        MDFRichText richText = entry.getValue();
        MDFOutermostPackage packageOfRichTxt = richText.getOutermostPackage();
        if (packageOfRichTxt == null)
        {
          continue;
        }

        String fileId = richText.getFileId();

        if ((fileId == null) || fileId.isEmpty())
        {
          Log.warning("The richtext:{0} has invalid fileId:{1}", richText.getUUID(), fileId);
        }

        if (transferData.isCheckOnlyForNotCommitedIds() && (fileId != null) && !fileId.isEmpty()
            && !fileId.startsWith("_") && !fileId.startsWith("."))
        {
          Log.printInfoText("Skipping richtext:{0} with commited fileId:{1}", richText.getUUID(), fileId);
          continue;
        }

        IMDFFileManager fileManager = packageOfRichTxt.getFileManager();
        if (fileManager == null)
        {
          continue;
        }
        IRichTextResource resource = fileManager.getResource(richText);

        if (resource == null)
        {
          continue;
        }

        richTexts.add(new StorableRichText(richText.getUUID(), attributeName, transferData.getOwner().getUUID(), resource));
      }
      return richTexts;
    }
  }

  /**
   * An empty set does nothing. The load runs synchronously, and failures are logged, not thrown,
   * so callers cannot tell whether it succeeded.
   */
  public static synchronized void loadRichTexts(Set<IRichTextResource> resources) {
    if (resources.size() > 0)
    {
      RichTextTransferOperation operation = new RichTextLoadTransferOperation("Load richtext files", resources);
      try
      {
        IStatus status = operation.execute(new NullProgressMonitor(), null);
        if (!status.isOK())
        {
          Log.errorMessage(status.getMessage());
        }
      }
      catch (ExecutionException ex)
      {
        Log.logException("An exception is occurred", ex);
      }
    }
  }

  /**
   * An unset or empty property means false; otherwise only "true", in any letter case, enables
   * placeholders, so "yes" gives false.
   */
  private static boolean isDummyFileCreationEnabled() {
    String enableDummyFileCreation = System.getProperty("enableDummyFileCreation");

    if ((enableDummyFileCreation == null) || (enableDummyFileCreation.length() == 0))
    {
      return false;
    }
    else
    {
      return Boolean.valueOf(enableDummyFileCreation);
    }
  }

}
