/*
 * Serializes an MDF model tree as XMI, either as one plain XML file or as a zip archive that holds
 * a model.xmi entry plus an optional serialized model.cache, rich-text and file entries, and a
 * copy of a separate model file. writeModel runs the export with the model's scope handler
 * disabled and then picks the plain or the zip path. Both paths call writeDocument, which writes
 * the header, walks the containment tree recursively through writeObject and writeReferences, and
 * then writes an extensions block. During the walk writeObject fills instance maps and sets with
 * rich texts and MDFFile objects, which the zip path hands to exportRichTexts and exportFiles
 * after the XMI entry is closed. A selection set and a filter restrict which objects, attributes
 * and references are written, and progress goes both to Log, through the ProgressTask getters, and
 * to the caller's IProgressMonitor.
 */
package vellavex.mdf.xmisynchronize;

import vellavex.log.Log;
import vellavex.log.utility.ProgressTask;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.dblayer.IModelInfo;
import vellavex.mdf.filesupport.FileActionsInfoViewPrinterRegistry;
import vellavex.mdf.filesupport.IFileActionsInfoViewPrinter;
import vellavex.mdf.filesupport.importexport.FileExportImportHelper;
import vellavex.mdf.filesupport.importexport.FileExportResult;
import vellavex.mdf.filesupport.richtext.RichTextExportResult;
import vellavex.mdf.util.HeaderUtilities;
import vellavex.utilities.CollectionUtils;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.io.Zip64Util;

import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import de.schlichtherle.io.archive.zip.ZipEntry;
import de.schlichtherle.io.archive.zip.ZipOutputArchive;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.Deflater;

import javax.jmi.reflect.RefObject;

import almeRel.CheckoutStatusObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Implements ProgressTask so that Log, which writeDocument registers this writer with, can poll
 * getValue against getMaximum while a document is being written; an instance carries per-export
 * state in its fields.
 */
public class MDFXMIWriter implements ProgressTask, IGXMIConstants {

	/**
	 * Exporter version written into XMI.exporterVersion when the model bridge reports none.
	 */
	public static final String VERSIONNAME = "2.6.4";

	/**
	 * Exporter name written into XMI.exporter when the model bridge reports none.
	 */
	public static final String APPLICATIONNAME = "ExampleStore";

	private boolean showProgress;

	/**
	 * Written as the xmi.version attribute of the root XMI element.
	 */
	private Object xmiVersion = "1.1"; //$NON-NLS-1$

	private boolean verbose;

	/**
	 * Holds the indentation state used by the element-writing helpers; writeDocument resets it at
	 * the start of every document.
	 */
	private XMLSupport xmlSupport;

	/**
	 * Current progress on a scale of 0 to maximum; writeDocument moves it through 0, 10, 20, 80,
	 * 90 and 100.
	 */
	private int _value;

	private int maximum;

	/**
	 * When non-null, writeHeader adds an XMI.dbmodel element built from it inside
	 * XMI.documentation.
	 */
	protected IModelInfo _modelInfo = null;

	/**
	 * true: Interrupt the export => throw exception
	 */
	private boolean interruptExport = false;

	/**
	 * Rich texts met during the object walk, keyed by UUID, so a rich text referenced by several
	 * attributes is kept once.
	 */
	private Map<String, MDFRichText> richTextByUuid = new HashMap<String, MDFRichText>();
	/**
	 * For each rich text UUID, the (attribute name, owning object) pairs that referenced it,
	 * handed to the rich-text export together with richTextByUuid.
	 */
	private Map<String/* RichTextUuid */, Set<Pair<String/* AttributeName */, MDFObject>>> richTextReferences = new HashMap<String, Set<Pair<String, MDFObject>>>();

	/**
	 * MDFFile objects queued by writeObject for export into the zip archive.
	 */
	private Set<MDFFile> filesToExport = new HashSet();

	/**
	 * When true, every MDFFile met is queued, and exportFiles passes false as the fourth argument
	 * to the helper; when false, only files that the file manager reports as managed are queued.
	 */
	private boolean includeAllFiles = false;

	/**
	 * Enables the UML:UUID2CheckoutStatus elements in the extensions block.
	 */
	private boolean writeCheckoutInformation = false;

	/**
	 * Every constructor ends up here, so each instance has its own XMLSupport.
	 */
	public MDFXMIWriter() {
		super();
		this.xmlSupport = new XMLSupport(true);
	}

	/**
	 * Chains to the no-argument constructor first, so the XMLSupport is created before the flag is
	 * set.
	 */
	public MDFXMIWriter(boolean includeAllFiles) {
		this();
		this.includeAllFiles = includeAllFiles;
	}

	/**
	 * Writes the given <code>model</code> as XMI into the given
	 * <code>theFile</code>.
	 * 
	 * @param theFile
	 *            The File into which the model has to be written.
	 * @param model
	 *            The model that has to be written.
	 * @param xmlOnly
	 *            - set to <code>false</code> if a compressed xmi archive should
	 *            be generated, set to <code>true</code> if only a plain xml file
	 *            should be generated.
	 * 
	 * @return <code>true</code> if the file was written successfully,
	 *         <code>false</code> otherwise
	 * @throws MDFXMIWriterException
	 */
	public boolean writeModel(File theFile, MDFObject model, boolean xmlOnly, boolean pWriteFilesToZipArchive) throws MDFXMIWriterException {
		// Delegates with no separate model file to add to the archive.
		return writeModel(theFile, model, xmlOnly, pWriteFilesToZipArchive, null);
	}

	/**
	 * Writes the given <code>model</code> as XMI into the given
	 * <code>theFile</code>.
	 * 
	 * @param theFile
	 *            The File into which the model has to be written.
	 * @param model
	 *            The model that has to be written.
	 * @param xmlOnly
	 *            - set to <code>false</code> if a compressed xmi archive should
	 *            be generated, set to <code>true</code> if only a plain xml file
	 *            should be generated.
	 * 
	 * @return <code>true</code> if the file was written successfully,
	 *         <code>false</code> otherwise
	 * @throws MDFXMIWriterException
	 */
	public boolean writeModel(final File theFile, final MDFObject model, final boolean xmlOnly, final boolean pWriteFilesToZipArchive, final File modelFile) throws MDFXMIWriterException {
		// Delegates with a NullProgressMonitor, so writeDocument can call monitor.worked without
		// null checks.
		return writeModel(theFile, model, xmlOnly, pWriteFilesToZipArchive, modelFile, new NullProgressMonitor());
	}

	/**
	 * Writes the given <code>model</code> as XMI into the given
	 * <code>theFile</code>.
	 * 
	 * @param theFile
	 *            The File into which the model has to be written.
	 * @param model
	 *            The model that has to be written.
	 * @param xmlOnly
	 *            - set to <code>false</code> if a compressed xmi archive should
	 *            be generated, set to <code>true</code> if only a plain xml file
	 *            should be generated.
	 * 
	 * @return <code>true</code> if the file was written successfully,
	 *         <code>false</code> otherwise
	 * @throws MDFXMIWriterException
	 */
	public boolean writeModel(final File theFile, final MDFObject model, final boolean xmlOnly, final boolean pWriteFilesToZipArchive, final File modelFile,
			final IProgressMonitor pMonitor) throws MDFXMIWriterException {
		// Checked before anything else because the next statement dereferences the model to reach
		// its outermost package.
		if (model == null) {
			throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.No_model_supplied.text")); //$NON-NLS-1$
		}

		// The callable's Boolean is returned as the result, and an MDFXMIWriterException thrown
		// inside it propagates to the caller.
		return model.mdfGetOutermostPackage().getMdfScopeHandler().runScopeDisabled(new ICallable<Boolean, MDFXMIWriterException>() {
			@Override
			public Boolean call() throws MDFXMIWriterException {
				boolean ret = false;
				if (showProgress) {
					Log.printStatusBar(Messages.getString("MDFXMIWriter.Writing_XMI-file.text")); //$NON-NLS-1$
				}
				// getParentFile is null for a bare relative file name, in which case no directory
				// is created.
				File tempDir = theFile.getParentFile();
				if (tempDir != null) {
					tempDir.mkdirs();
				}

				// Only the zip path exports rich texts, files and the model file; the plain XML
				// path writes the XMI text alone.
				if (xmlOnly) {
					ret = writeXmlFile(theFile, model, pWriteFilesToZipArchive, pMonitor);
				} else {
					ret = writeZipArchive(theFile, model, pWriteFilesToZipArchive, modelFile, pMonitor);
				}

				if (showProgress) {
					Log.printInfoText(Messages.getString("MDFXMIWriter.Writing_XMI-file-DONE.text")); //$NON-NLS-1$
				}
				if (showProgress) {
					Log.printStatusBar("MDFXMIWriter.ready"); //$NON-NLS-1$
				}

				return ret;
			}
		});
	}

	/**
	 * The offset passed is the parent path length plus one for the separator, so for /data/m.mdl
	 * it is 6. Nothing is added when the file is null or does not exist.
	 */
	private void addModelFile(ZipOutputArchive pOut, File pModelFile) throws MDFXMIWriterException {
		try {
			if (pModelFile != null && pModelFile.exists()) {
				ArrayList zipErrors = new ArrayList();
				Zip64Util.addFileRecursively(pOut, null, pModelFile, pModelFile.getParent().length() + 1, null, "modelfile_V2", zipErrors, null);
			}
		} catch (IOException e) {
			throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.Unexpected_IOException.text"), e); //$NON-NLS-1$
		}
	}

	private void clearCache() {
	}

	/**
	 * Returns true on success and false when the export was interrupted; I/O failures are wrapped
	 * in MDFXMIWriterException.
	 */
	private boolean writeXmlFile(final File theFile, final MDFObject model, final boolean pWriteFilesToZipArchive, final IProgressMonitor monitor)
			throws MDFXMIWriterException {
		boolean ret = false;
		FileOutputStream fso = null;
		try {
			if (this.verbose) {
				Log.printInfoText(Messages.getString("MDFXMIWriter.open_xmi_theFile_({0}).text"), //$NON-NLS-1$
						theFile.getPath());
			}
			fso = new FileOutputStream(theFile);
			Writer resultWriter = new OutputStreamWriter(fso, "UTF-8"); //$NON-NLS-1$
			if (this.verbose) {
				Log.printInfoText(Messages.getString("MDFXMIWriter.done_build_xml.text")); //$NON-NLS-1$
			}
			writeDocument(resultWriter, model, pWriteFilesToZipArchive, monitor);
			if (this.verbose) {
				Log.printInfoText(Messages.getString("MDFXMIWriter.done.text")); //$NON-NLS-1$
			}
			// The writer is flushed before the stream is closed, since characters still buffered
			// in the OutputStreamWriter would otherwise never reach the file.
			resultWriter.flush();
			fso.flush();
			fso.close();
			resultWriter.close();
			ret = true;
		} catch (MDFXMIInterruptException pE) {
			clearCache();
		} catch (IOException e) {
			throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.Unexpected_IOException.text"), e); //$NON-NLS-1$
		} finally {
			// Closes the stream again when an exception skipped the normal close; close errors are
			// ignored here.
			if (fso != null) {
				try {
					fso.close();
				} catch (IOException e) {
				}
			}
		}
		return ret;
	}

	/**
	 * Entry order in the archive is model.cache (when written), model.xmi, the rich-text and file
	 * entries, and finally the model file.
	 */
	private boolean writeZipArchive(final File theFile, final MDFObject model, final boolean pWriteFilesToZipArchive, final File pModelFile,
			final IProgressMonitor monitor) throws MDFXMIWriterException {
		ZipOutputArchive zipArchive = null;
		Writer resultWriter = null;
		boolean ret = false;
		try {

			if (this.verbose) {
				Log.printInfoText(Messages.getString("MDFXMIWriter.open_xmi_theFile_({0}).text"), //$NON-NLS-1$
						theFile.getPath());
			}

			FileOutputStream fso = new FileOutputStream(theFile);
			BufferedOutputStream bos = new BufferedOutputStream(fso);

			// Entry names are encoded as UTF-8, and entries are compressed with
			// Deflater.BEST_SPEED.
			zipArchive = new ZipOutputArchive(bos, "UTF-8", //$NON-NLS-1$
					Deflater.BEST_SPEED, null);

			// model.cache is written only for a full, unfiltered export, because a cache of the
			// whole package would not match a partial XMI. selectedElements becomes non-null only
			// through setSelectedElements with a non-null argument.
			if (this.selectedElements == null && this.filter == null) {
				/* For Partition (selected elements) or filtered export doesn't write a model.cache file */
				MDFOutermostPackageImpl opackage = (MDFOutermostPackageImpl) model.mdfGetOutermostPackage();
				if (opackage.supportsSerialization()) {
					zipArchive.putNextEntry(new ZipEntry("model.cache")); //$NON-NLS-1$
					// The object stream is flushed but not closed, since closing it would close
					// the archive underneath; closeEntry then ends the entry.
					ObjectOutputStream objectOut = new ObjectOutputStream(new BufferedOutputStream(zipArchive));
					opackage.writeModel(objectOut, new MDFOutermostPackageImpl.SerializationEnvironment(null, false, true));
					objectOut.flush();
					zipArchive.closeEntry();
				}
			}

			zipArchive.putNextEntry(new ZipEntry("model.xmi")); //$NON-NLS-1$
			// The 64 KiB buffer must be flushed before closeEntry, otherwise the tail of the XMI
			// would land after the entry boundary.
			resultWriter = new BufferedWriter(new OutputStreamWriter(zipArchive), 65536);
			if (this.verbose) {
				Log.printInfoText(Messages.getString("MDFXMIWriter.done_build_xml.text")); //$NON-NLS-1$
			}
			writeDocument(resultWriter, model, pWriteFilesToZipArchive, monitor);
			resultWriter.flush();
			zipArchive.closeEntry();

			// Export richtexts and other files
			RichTextExportResult exportedRichTextsResult = exportRichTexts(zipArchive, model.mdfGetOutermostPackage(), false, monitor);
			FileExportResult exportedFilesResult = exportFiles(zipArchive, monitor);

			// No printer may be registered, in which case the export results are not shown. The
			// rich-text result is null when no rich text was collected.
			IFileActionsInfoViewPrinter printer = FileActionsInfoViewPrinterRegistry.getResultPriniter();
			if (printer != null) {
				printer.mergeAndPrintExportResults(exportedRichTextsResult, exportedFilesResult);
			}

			// The model file is not added when it is the target file itself, which would mean
			// reading the archive that is being written.
			if (pModelFile != null) {
				if (!theFile.getAbsolutePath().equals(pModelFile.getAbsolutePath())) {
					addModelFile(zipArchive, pModelFile);
				}
			}

			if (this.verbose) {
				Log.printInfoText(Messages.getString("MDFXMIWriter.done.text")); //$NON-NLS-1$
			}
			ret = true;
		} catch (MDFXMIInterruptException pE) {
			clearCache();
		} catch (IOException e) {
			throw new MDFXMIWriterException(Messages.getString("MDFXMIWriter.Unexpected_IOException.text"), e); //$NON-NLS-1$
		} finally {
			// Archive close errors are logged rather than thrown, so an earlier
			// MDFXMIWriterException is not masked.
			if (zipArchive != null) {
				try {
					zipArchive.flush();
					zipArchive.close();
				} catch (IOException e) {
					Log.logException("", e); //$NON-NLS-1$
				}
			}

			if (resultWriter != null) {
				try {
					resultWriter.close();
				} catch (IOException e) {
				}
			}
		}
		return ret;
	}

	/**
	 * The queue is cleared in finally, even when the helper throws, so a later export with the
	 * same writer does not ship these files again.
	 */
	private FileExportResult exportFiles(ZipOutputArchive zipArchive, IProgressMonitor monitor) {
		try {
			return FileExportImportHelper.exportFiles(zipArchive, this.filesToExport, !includeAllFiles, false, monitor);
		} finally {
			// Clear so the files are not exported again
			filesToExport.clear();
		}
	}

	/**
	 * Returns null when no rich text was collected, which the result printer receives as is; both
	 * maps are cleared in finally, even when the helper throws.
	 */
	private RichTextExportResult exportRichTexts(ZipOutputArchive zipArchive, MDFOutermostPackage mdfop, boolean cleanUpBefore, IProgressMonitor monitor) {
		try {
			if (richTextByUuid.isEmpty()) {
				return null;
			}
			return FileExportImportHelper.exportRichTextFiles(zipArchive, this.richTextByUuid, this.richTextReferences, mdfop, cleanUpBefore, createTempDbForRichText, monitor);
		} finally {
			// Clear so the richtexts are not exported again
			richTextByUuid.clear();
			richTextReferences.clear();
		}
	}

	/**
	 * Null means every object is written; otherwise objects and reference targets outside this set
	 * are skipped.
	 */
	private Set<RefObject> selectedElements = null;
	/**
	 * Null means no filtering of classes, attributes or references.
	 */
	private IXMIMDFModelFilter filter = null;

	/**
	 * Passed through to the rich-text export helper; defaults to true.
	 */
	private boolean createTempDbForRichText = true;

	/**
	 * also handles progressBar writing.
	 * 
	 * @param resultWriter
	 *            the writer to use
	 * @param model
	 *            the model to write
	 * @throws IOException
	 *             if some io goes wrong
	 */
	private void writeDocument(Writer resultWriter, MDFObject model, final boolean pWriteFilesToZipArchive, IProgressMonitor monitor) throws IOException, MDFXMIInterruptException {

		// maximum is fixed at 100 here, so the _value assignments below read as percentages.
		this._value = 0;
		this.maximum = 100;

		// From here until the end of the method, Log can poll this writer's progress.
		Log.setProgressBarTask(this);

		xmlSupport.resetIndent();

		// The root element is written directly rather than through xmlSupport, for example <XMI
		// xmlns:UML="omg.org/UML/1.4" xmi.version="1.1" >; the indent is raised right after so
		// that nested elements sit one level deeper.
		StringBuffer header = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<"); //$NON-NLS-1$
		header.append("XMI"); //$NON-NLS-1$
		header.append(" xmlns:UML=\"omg.org/UML/1.4\" xmi.version=\"").append(this.xmiVersion) //$NON-NLS-1$
				.append("\" "); //$NON-NLS-1$
		header.append(">"); //$NON-NLS-1$
		resultWriter.write(header.toString());

		xmlSupport.increaseIndent();
		writeHeader(resultWriter, false, model);
		// One monitor unit for the header; writeObject adds one more unit for each object it
		// writes.
		monitor.worked(1);

		this._value = (this.maximum / 10);

		writeContent(resultWriter, model, pWriteFilesToZipArchive, monitor);

		// end the document
		xmlSupport.decreaseIndent();
		resultWriter.write("\n"); //$NON-NLS-1$
		resultWriter.write("</"); //$NON-NLS-1$
		resultWriter.write("XMI"); //$NON-NLS-1$
		resultWriter.write(">"); //$NON-NLS-1$

		// Marks progress as complete before Log stops polling this writer.
		this._value = this.maximum;

		Log.setProgressBarTask(null);

	}

	/**
	 * Creates the Content tag ( &lt;XMI.content&gt;...&lt;/XMI.content&gt; ).
	 * 
	 * @param resultWriter
	 *            the result writer
	 * @param model
	 *            the model
	 * @param writeFilesToZipArchive
	 *            Specifies if files should be compressed into the zip archive or not
	 * 
	 * @throws IOException
	 *             if something goes wrong here
	 */
	private void writeContent(Writer resultWriter, MDFObject model, final boolean writeFilesToZipArchive, IProgressMonitor monitor) throws IOException, MDFXMIInterruptException {
		// The model root goes inside XMI.content, and the branch, context-UUID and checkout data
		// go in the sibling XMI.extensions element.
		xmlSupport.appendOpenElement(resultWriter, "XMI.content", null, writeFilesToZipArchive); //$NON-NLS-1$
		resultWriter.write("\n"); //$NON-NLS-1$

		// Progress is 20 before the recursive walk; the 80 set right after it is immediately
		// replaced by 90.
		this._value = (int) (this.maximum * 0.2);

		writeObject(resultWriter, model, writeFilesToZipArchive, monitor);

		this._value = (int) (this.maximum * 0.8);

		this._value = (int) (this.maximum * 0.9);

		// end XMI.content
		xmlSupport.appendCloseElement(resultWriter, "XMI.content", writeFilesToZipArchive); //$NON-NLS-1$
		resultWriter.write("\n"); //$NON-NLS-1$

		// write extension tag
		Map extenderAttributes = Collections.singletonMap("xmi.extender", "Example Modeling Company"); //$NON-NLS-1$ //$NON-NLS-2$
		xmlSupport.appendOpenElement(resultWriter, "XMI.extensions", extenderAttributes, writeFilesToZipArchive); //$NON-NLS-1$


		// Branches are written first, then context UUID replacements, then the optional checkout
		// status, all inside XMI.extensions.
		writeBranches(resultWriter, model.mdfGetOutermostPackage().getBranchesUuid2NameMap(), writeFilesToZipArchive);

		writeContextUUIDReplacements(resultWriter, model.mdfGetOutermostPackage(), model.mdfGetOutermostPackage().getOriginalContextUUIDsHavingReplacements(), writeFilesToZipArchive);

		if(isWriteCheckoutInformation()) {
			writeCheckoutStatus(resultWriter, model.mdfGetOutermostPackage(), writeFilesToZipArchive);
		}

		xmlSupport.appendCloseElement(resultWriter, "XMI.extensions", writeFilesToZipArchive); //$NON-NLS-1$

	}


	/**
	 * Writes one empty element per (original, replacement) pair, so an original UUID with two
	 * replacements gives two elements.
	 */
	private void writeContextUUIDReplacements(Writer resultWriter, MDFOutermostPackage pPackage, Collection<String> pContextUuids, boolean writeFilesToZipArchive) throws IOException {
		for (String replaceWhat : pContextUuids) {
			Collection<String> replaceWiths = pPackage.getContextUUIDReplacements(replaceWhat);
			for (String replaceWith : replaceWiths) {
				Map replaceAttributes = new HashMap();
				replaceAttributes.put("originaluuid", replaceWhat); //$NON-NLS-1$
				replaceAttributes.put("replacementuuid", replaceWith); //$NON-NLS-1$
				xmlSupport.appendEmptyElement(resultWriter, "UML:ContextUUIDReplacements", replaceAttributes, writeFilesToZipArchive);
			}
		}
	}


	/**
	 * Writes one empty UML:Branch2UUID element per map entry, in the map's iteration order.
	 */
	private void writeBranches(Writer resultWriter, Map<String, String> pUuid2BranchMap, boolean writeFilesToZipArchive) throws IOException {
		for (Map.Entry<String, String> uuid2Branch : pUuid2BranchMap.entrySet()) {
			Map branchesAttributes = new HashMap();
			branchesAttributes.put("uuid", uuid2Branch.getKey()); //$NON-NLS-1$
			branchesAttributes.put("branch", uuid2Branch.getValue()); //$NON-NLS-1$
			xmlSupport.appendEmptyElement(resultWriter, "UML:Branch2UUID", true, branchesAttributes, writeFilesToZipArchive); //$NON-NLS-1$
		}
	}

	/**
	 * Every value in the package's UUID map must be a CheckoutStatusObject, or the cast throws
	 * ClassCastException. Only objects that are not checked out are written, each with
	 * checkedOut="false".
	 */
	private void writeCheckoutStatus(Writer resultWriter, MDFOutermostPackage mdfOutermostPackage, boolean writeFilesToZipArchive) throws IOException {
		for (Map.Entry uuid2CheckoutStatus : mdfOutermostPackage.getUUID2MDFObject().entrySet()) {
			Map<String,String> branchesAttributes = new HashMap<String,String>();
			if(!((CheckoutStatusObject) uuid2CheckoutStatus.getValue()).isCheckedout()) {
				branchesAttributes.put("uuid", (String) uuid2CheckoutStatus.getKey()); //$NON-NLS-1$
				branchesAttributes.put("checkedOut", Boolean.FALSE.toString()); //$NON-NLS-1$
				xmlSupport.appendEmptyElement(resultWriter, "UML:UUID2CheckoutStatus", branchesAttributes, writeFilesToZipArchive); //$NON-NLS-1$
			}
		}
	}

	/**
	 * @param resultWriter
	 *            the writer to put the String into
	 * @param modelObject
	 *            the model Element to build the string from
	 * @param writeFilesToZipArchive
	 *            Specifies if files should be compressed into the zip archive or not
	 * @throws IOException
	 *             if some IOExceptions happen
	 */
	private void writeObject(Writer resultWriter, MDFObject modelObject, final boolean writeFilesToZipArchive, IProgressMonitor monitor) throws IOException, MDFXMIInterruptException {
		// The interrupt flag is checked once per visited object, so setting it stops the export at
		// the next object and unwinds through every recursive call.
		if (interruptExport) {
			Log.warning("Export interrupted");
			throw new MDFXMIInterruptException();
		}
		// A skipped object is not written, and none of its contained children are visited either.
		if (this.selectedElements != null && !this.selectedElements.contains(modelObject)) {
			return;
		}
		if (modelObject.refIsRemoved()) {
			Log.errorMessage("skipping object that has already been removed"); //$NON-NLS-1$
			return;
		}

		if (filter != null && filter.isMetaClassFiltered(modelObject)) {
			return;
		}

		// for the attributes
		SortedMap attributes = new TreeMap();
		IModelBridge bridge = modelObject.mdfGetOutermostPackage().getBridge();
		for (String attributeName : CollectionUtils.toTargetTypedIterable(modelObject.refGetAllAttributesNames(), String.class)) {

			// Volatile attributes, as reported by the bridge, are never written.
			if (bridge.isVolatileAttribute(attributeName)) {
				continue;
			}

			if (filter != null && filter.isMetaAttributeFiltered(attributeName, modelObject)) {
				continue;
			}

			try {
				Object attValue = modelObject.refGetAttributeValue(attributeName);

				String stringAttributeValue = null;

				// Null attribute values are left out entirely rather than written as empty
				// attributes.
				if (attValue != null) {

					if (attValue instanceof MDFRichText) {

						stringAttributeValue = attValue.toString();

						MDFRichText richtext = (MDFRichText) attValue;

						// A rich text is still written inline as its toString text and is also
						// registered for separate export, together with the attribute and object
						// that refer to it.
						richTextByUuid.put(richtext.getUUID(), richtext);

						if (richTextReferences.get(richtext.getUUID()) == null) {
							Set<Pair<String, MDFObject>> richtextReferences = new HashSet();
							richTextReferences.put(richtext.getUUID(), richtextReferences);
						}
						richTextReferences.get(richtext.getUUID()).add(new Pair<String, MDFObject>(attributeName, modelObject));

					} else if (attValue instanceof Date) {
						// Dates are formatted by MDFObjectUtil rather than Date.toString.
						stringAttributeValue = MDFObjectUtil.convertToString((Date) attValue);
					} else {
						stringAttributeValue = attValue.toString();
					}

					attributes.put(attributeName, XMLSupport.xmlEscape(stringAttributeValue));
				}

			} catch (IllegalArgumentException ex) {
				Log.logException("error on refGetAttributeValue", ex); //$NON-NLS-1$
			}
		}

		String xmiId = modelObject.mdfGenXmiId();
		// The prefix is added only when missing, so 123 becomes gsid:123 and gsid:123 stays
		// unchanged.
		if (!xmiId.startsWith("gsid:")) { //$NON-NLS-1$
			xmiId = "gsid:" + xmiId; //$NON-NLS-1$
		}

		// Put after the model attributes, so these two values replace any model attribute with the
		// same name.
		attributes.put("xmi.id", xmiId); //$NON-NLS-1$
		attributes.put("xmi.uuid", modelObject.getUUID()); //$NON-NLS-1$

		// Role names of containment references decide the split: these roles become nested
		// elements, and every other reference becomes an attribute.
		List containedChildren = modelObject.refGetAllChildrenRoleNames();
		Set<String> containedChildrenSet = new HashSet(containedChildren);

		SortedMap references = new TreeMap();
		modelObject.mdfGetReferences(references);

		// MDFFile objects are queued only when they are actually written, because selection or
		// filtering returns earlier.
		if (modelObject instanceof MDFFile) {
			if (includeAllFiles) {
				filesToExport.add((MDFFile) modelObject);
			} else if (modelObject.mdfGetOutermostPackage().getFileManager().isManagedFile((MDFFile) modelObject)) {
				filesToExport.add((MDFFile) modelObject);
			}
		}

		// non-contained references are written as attributes
		collectReferences(modelObject, references, attributes, containedChildrenSet, monitor);

		// The element name comes from the object's type through toUmlElementName.
		xmlSupport.appendOpenElement(resultWriter, toUmlElementName(modelObject.refGetType()), attributes, writeFilesToZipArchive);
		resultWriter.write("\n"); //$NON-NLS-1$

		// contained children are written as nested elements
		writeReferences(resultWriter, modelObject, writeFilesToZipArchive, containedChildrenSet, references, monitor);

		xmlSupport.appendCloseElement(resultWriter, toUmlElementName(modelObject.refGetType()), writeFilesToZipArchive);

		resultWriter.write("\n"); //$NON-NLS-1$

		// Counted only for objects that were written; objects skipped above report no work.
		monitor.worked(1);
	}

	/**
	 * Turns each non-contained, non-null reference into an attribute named by its role, with the
	 * IDs of the targets as the value.
	 */
	private void collectReferences(MDFObject modelObject, SortedMap<String, Object> allReferences, Map<String, CharSequence> pAttributes, Set<String> containedChildrenSet,
			IProgressMonitor pMonitor) {
		for (Map.Entry<String, Object> entry : allReferences.entrySet()) {

			String relName = entry.getKey();
			String roleName;
			// The role is the part after the last dot, so a.b.Owner.items gives items; a name
			// without a dot is used whole.
			int pos = relName.lastIndexOf('.');
			if (pos > -1) {
				roleName = relName.substring(pos + 1);
			} else {
				roleName = relName;
			}
			if (containedChildrenSet.contains(roleName)) {
				continue;
			}

			if (filter != null && filter.isMetaReferenceFiltered(relName, modelObject)) {
				continue;
			}

			Object value = entry.getValue();

			// A null single-valued reference writes nothing; collection members outside the
			// selection or filtered by class are dropped one by one.
			if (value == null) {
				continue;
			} else if (value instanceof Collection) {
				Collection refElements = (Collection<MDFObject>) value;
				for (MDFObject refObject : (Collection<MDFObject>) refElements) {
					if (this.selectedElements != null && !this.selectedElements.contains(refObject)) {
						continue;
					}
					if (filter != null && filter.isMetaClassFiltered(refObject)) {
						continue;
					}
					appendReference(pAttributes, roleName, refObject);
				}
			} else {

				MDFObject refMO = (MDFObject) value;
				if (this.selectedElements != null && !this.selectedElements.contains(refMO)) {
					continue;
				}
				if (filter != null && filter.isMetaClassFiltered(refMO)) {
					continue;
				}
				appendReference(pAttributes, roleName, refMO);
			}
		}
	}

	/**
	 * Several targets of one role collect in one StringBuilder, giving a space-separated list such
	 * as gsid:A gsid:B.
	 */
	private void appendReference(Map<String, CharSequence> pAttributes, String pRoleName, RefObject pSource) {
		// Removed targets are dropped from the list, and an error is logged.
		if (pSource.refIsRemoved()) {
			Log.errorMessage("skipping object that has already been removed"); //$NON-NLS-1$
			return;
		}
		CharSequence referenceString = pAttributes.get(pRoleName);
		// A StringBuilder marks a value built by this method; any other value under the same name
		// is taken as a plain attribute, so the reference is dropped and the clash is logged.
		if (referenceString != null && !(referenceString instanceof StringBuilder)) {
			Log.errorMessage("{0} is an attribute and also a relation", pRoleName); //$NON-NLS-1$
			return;
		}
		StringBuilder sb = (StringBuilder) referenceString;
		if (sb == null) {
			sb = new StringBuilder();
			pAttributes.put(pRoleName, sb);
		} else {
			sb.append(" "); //$NON-NLS-1$
		}
		// The prefix is added unconditionally here, unlike the xmi.id check in writeObject.
		sb.append("gsid:"); //$NON-NLS-1$
		sb.append(((MDFObject) pSource).mdfGenXmiId());
	}


	/**
	 * Caches the element name built for each type or relation name, because the same names recur
	 * for every object.
	 */
	private Map<String, String> xmlNameCache = new HashMap<String, String>();

	/**
	 * Produces UML: followed by the name with its package prefix stripped, and stores it in the
	 * cache on first use.
	 */
	private String toUmlElementName(String pClazzName) {
		String elementName = xmlNameCache.get(pClazzName);
		if (elementName == null) {
			elementName = new StringBuilder("UML:").append(stripPackagePrefix(pClazzName)).toString(); //$NON-NLS-1$
			xmlNameCache.put(pClazzName, elementName);
		}
		return elementName;
	}

	/**
	 * Keeps the last two dot-separated parts: a.b.Class.role gives Class.role, while Class.role
	 * and Class stay unchanged.
	 */
	private String stripPackagePrefix(String name) {
		String result = name;
		if (name.indexOf('.') > -1) {
			String namespace = name.substring(0, name.lastIndexOf('.'));
			if (namespace.indexOf('.') > -1) {
				result = name.substring(namespace.lastIndexOf('.') + 1);
			}
		}
		return result;
	}

	/**
	 * The counterpart of collectReferences: only containment roles pass, each is wrapped in an
	 * element named after the relation, and each target is written by a recursive writeObject
	 * call.
	 */
	private void writeReferences(Writer resultWriter, MDFObject modelElement, final boolean writeFilesToZipArchive, Set<String> containedChildrenSet, SortedMap<String, Object> references, IProgressMonitor monitor)
			throws IOException, MDFXMIInterruptException {

		for (Map.Entry<String, Object> entry : references.entrySet()) {

			String relName = entry.getKey();
			int pos = relName.lastIndexOf('.');
			String roleName;
			if (pos > -1) {
				roleName = relName.substring(pos + 1);
			} else {
				roleName = relName;
			}
			if (!containedChildrenSet.contains(roleName)) {
				continue;
			}

			if (filter != null && filter.isMetaReferenceFiltered(relName, modelElement)) {
				continue;
			}

			Object value = entry.getValue();

			if (value == null) {
				continue;
			}

			// Built from the full relation name, so a.b.Owner.items yields UML:Owner.items.
			String elementName = toUmlElementName(relName);

			if (value instanceof Collection) {
				Collection c = (Collection) value;
				// An empty collection produces no wrapper element at all.
				if (!c.isEmpty()) {
					xmlSupport.appendOpenElement(resultWriter, elementName, null, writeFilesToZipArchive);
					resultWriter.write("\n"); //$NON-NLS-1$
					for (Iterator iter = c.iterator(); iter.hasNext();) {
						Object element = iter.next();
						writeObject(resultWriter, (MDFObject) element, writeFilesToZipArchive, monitor);
					}
					xmlSupport.appendCloseElement(resultWriter, elementName, writeFilesToZipArchive);
					resultWriter.write("\n"); //$NON-NLS-1$
				}
			} else {
				xmlSupport.appendOpenElement(resultWriter, elementName, null, writeFilesToZipArchive);
				resultWriter.write("\n"); //$NON-NLS-1$

				writeObject(resultWriter, (MDFObject) value, writeFilesToZipArchive, monitor);

				xmlSupport.appendCloseElement(resultWriter, elementName, writeFilesToZipArchive);
				resultWriter.write("\n"); //$NON-NLS-1$

			}
		}
	}

	/**
	 * Writes the XMI.header element.
	 * 
	 * @param resultWriter
	 *            the writer to write to
	 * @throws IOException
	 *             if some io goes wrong
	 */
	private void writeHeader(Writer resultWriter, final boolean writeFilesToZipArchive, MDFObject model) throws IOException {
		// The metamodel and documentation are written in a fixed order: XMI.metamodel, then
		// XMI.dbmodel if any, the exporter name and version, and XMI.notice.
		xmlSupport.appendOpenElement(resultWriter, "XMI.header", null, writeFilesToZipArchive); //$NON-NLS-1$
		resultWriter.write("\n"); //$NON-NLS-1$

		Map attributes = new HashMap();

		MDFOutermostPackage pkg = model.mdfGetOutermostPackage();
		// String concatenation turns a null name or version into the text null instead of
		// throwing.
		attributes.put("xmi.name", "" + pkg.mdfGetModelName()); //$NON-NLS-1$ //$NON-NLS-2$
		attributes.put("xmi.version", "" + pkg.mdfGetModelVersion()); //$NON-NLS-1$ //$NON-NLS-2$
		xmlSupport.appendEmptyElement(resultWriter, "XMI.metamodel", attributes, writeFilesToZipArchive); //$NON-NLS-1$

		resultWriter.write("\n"); //$NON-NLS-1$
		xmlSupport.appendOpenElement(resultWriter, "XMI.documentation", null, writeFilesToZipArchive); //$NON-NLS-1$
		resultWriter.write("\n"); //$NON-NLS-1$

		appendModelInfoIfNecessary(resultWriter, writeFilesToZipArchive);

		IModelBridge bridge = pkg.getBridge();
		// The exporter elements are written only when the bridge is an IMDFModelBridge; otherwise
		// they are left out entirely, including the defaults.
		if (bridge instanceof IMDFModelBridge) {
			IMDFModelBridge mdfBridge = (IMDFModelBridge) bridge;

			String toolName = mdfBridge.getExporter();
			if (toolName == null) {
				toolName = APPLICATIONNAME;
			}

			xmlSupport.appendValueElement(resultWriter, "XMI.exporter", null, toolName, writeFilesToZipArchive); //$NON-NLS-1$
			resultWriter.write("\n"); //$NON-NLS-1$

			String toolVersion = mdfBridge.getExporterVersion();
			if (toolVersion == null) {
				toolVersion = VERSIONNAME;
			}

			xmlSupport.appendValueElement(resultWriter, "XMI.exporterVersion", null, toolVersion, writeFilesToZipArchive); //$NON-NLS-1$
			resultWriter.write("\n"); //$NON-NLS-1$
		}

		xmlSupport.appendValueElement(resultWriter, "XMI.notice", null, HeaderUtilities.createNotice(), writeFilesToZipArchive); //$NON-NLS-1$
		resultWriter.write("\n"); //$NON-NLS-1$

		xmlSupport.appendCloseElement(resultWriter, "XMI.documentation", writeFilesToZipArchive); //$NON-NLS-1$
		resultWriter.write("\n"); //$NON-NLS-1$

		xmlSupport.appendCloseElement(resultWriter, "XMI.header", writeFilesToZipArchive); //$NON-NLS-1$
		resultWriter.write("\n"); //$NON-NLS-1$
	}

	protected void appendModelInfoIfNecessary(Writer resultWriter, final boolean writeFilesToZipArchive) throws IOException {
		// Does nothing when no model info is set; the UUID attribute is left out when it is null,
		// while both version numbers are always written.
		if (this._modelInfo != null) {
			HashMap map = new HashMap();
			map.clear();

			if (this._modelInfo.getModelUUID() != null) {
				map.put("xmi.uuid", this._modelInfo.getModelUUID()); //$NON-NLS-1$
			}

			map.put("xmi.majorVersion", "" + this._modelInfo.getMajorVersion()); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("xmi.minorVersion", "" + this._modelInfo.getMinorVersion()); //$NON-NLS-1$ //$NON-NLS-2$
			xmlSupport.appendEmptyElement(resultWriter, "XMI.dbmodel", map, writeFilesToZipArchive); //$NON-NLS-1$
			resultWriter.write("\n"); //$NON-NLS-1$
		}
	}

	/**
	 * Progress bounds for Log; maximum is 100 once writeDocument has started.
	 */
	@Override
	public int getMaximum() {
		return this.maximum;
	}

	@Override
	public int getMinimum() {
		return 0;
	}

	@Override
	public int getValue() {
		return this._value;
	}

	/**
	 * Initializes the writer to only output the objects in the collection which gets handed over.
	 * 
	 * @param pElementsToWrite
	 *            the objects to write
	 */
	public void setSelectedElements(Collection<RefObject> pElementsToWrite) {
		// A null argument is ignored and leaves any earlier selection in place; otherwise the
		// elements are copied into a fresh set, so later changes to the caller's collection have
		// no effect.
		if (pElementsToWrite != null) {
			this.selectedElements = new HashSet();
			this.selectedElements.addAll(pElementsToWrite);
		}
	}

	/**
	 * @param filter
	 *            the filter to set
	 */
	public void setFilter(IXMIMDFModelFilter filter) {
		// Consulted for classes in writeObject and collectReferences, for attributes in
		// writeObject, and for references in both reference passes.
		this.filter = filter;
	}

	/**
	 * @param createTempDbForRichText
	 *            the createTempDbForRichText to set
	 */
	public void setCreateTempDbForRichTextExport(boolean createTempDbForRichText) {
		// Forwarded to FileExportImportHelper.exportRichTextFiles by exportRichTexts.
		this.createTempDbForRichText = createTempDbForRichText;
	}

	/**
	 * @return the createTempDbForRichText
	 */
	public boolean isCreateTempDbForRichTextExport() {
		return createTempDbForRichText;
	}

	/**
	 * @return the writeCheckoutInformation
	 */
	public boolean isWriteCheckoutInformation() {
		// Read by writeContent to decide whether checkout status elements are written.
		return writeCheckoutInformation;
	}

	/**
	 * @param pWriteCheckoutInformation
	 *            the writeCheckoutInformation to set
	 */
	public void setWriteCheckoutInformation(boolean pWriteCheckoutInformation) {
		this.writeCheckoutInformation = pWriteCheckoutInformation;
	}

	/**
	 * @param interruptExport interruptExport to set
	 */
	public void setInterruptExport(boolean interruptExport) {
		// Read by writeObject at each visited object; the writer itself never resets the flag, so
		// a later export with the same instance stops at its first object until the flag is set
		// back to false.
		this.interruptExport = interruptExport;
	}
}
