/*
 * Base for model objects that stand for attached files. The file's metadata (ID, original name,
 * size, creation and change dates, checksum) is stored as ordinary features through mdfSetValue
 * and mdfGetValue. Each setter writes only when the guard passed in is the repository's own file
 * manager. Resource lookup and reattachment are handed to that file manager, and give null or an
 * error result when the repository has none. Two atomic flags mark a transfer in progress and the
 * presence of a newer version, separately from the stored features.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.filesupport.MDFFileAttachParamter;
import vellavex.mdf.filesupport.ResourceResult;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.jallezo.mdf.ext.MDFFile;

public abstract class MDFFileImpl extends MDFObjectImpl implements MDFFile {
	
	/**
	 * Atomic so that concurrent callers of setInTransfer cannot both claim the same transfer.
	 */
	private AtomicBoolean inTransferFlag = new AtomicBoolean(false);
	private AtomicBoolean newerVersionFlag = new AtomicBoolean(false);
	
    public MDFFileImpl(MDFOutermostPackageImpl rep) {
        super(rep);
    }

    @Deprecated
    public MDFFileImpl(MDFOutermostPackageImpl rep, MContainerType<?> containerType, boolean createContainer, boolean loadSystemAttributes) {
        super(rep, containerType, createContainer, loadSystemAttributes);
    }

    protected MDFFileImpl(MDFOutermostPackageImpl rep, MContainerType<?> containerType, boolean createContainer, String contextUUID) {
        super(rep, containerType, createContainer, contextUUID);
    }

    protected MDFFileImpl(MDFOutermostPackageImpl rep, String uuid, String xmiId) {
        super(rep, uuid, xmiId);
    }

    @Override
    public IMDFResource getFile() {
        // The file manager is looked up on every call, so a repository without one gives null
        // instead of failing.
        IMDFFileManager mgr = this.repository.getFileManager();
        if (mgr != null) {
            return mgr.getResource(this);
        }
        return null;
    }

    @Override
    public IMDFResource getFile(boolean forceTransfer) {
        IMDFFileManager mgr = this.repository.getFileManager();
        if (mgr != null) {
            return mgr.getResource(this, forceTransfer);
        }
        return null;
    }

    @Override
    public List<MDFFile.MDFFileExtension> mdfGetFileExtensions() {
        return Collections.<MDFFile.MDFFileExtension>emptyList();
    }

    @Override
    public boolean mdfIsSystemAttribute(String attrName) {
        if ("fileID".equals(attrName))
            return true;
        else
            return false;
    }

    /**
     * The guard must be the exact manager instance (==), not just an equal one. A null or foreign
     * guard fails, and the calling setter then does nothing, without an exception.
     */
    protected final boolean checkGuard(Object guard) {
        if (guard instanceof IMDFFileManager) {
            if (this.repository.getFileManager() == guard) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void mdfSetFileID(String fileID, Object guard) {
        if (checkGuard(guard)) {
            // A null or empty ID only produces a warning; it is still stored.
            if (fileID == null || fileID.isEmpty()) {
                Log.warning("FileId to set is null or an empty string", new Object[]{});
            }
            mdfSetValue("fileID", fileID);
        }
    }

    @Override
    public String mdfGetFileID() {
        return (String) mdfGetValue("fileID");
    }

    @Override
    public void mdfSetOrigFileName(String fileName, Object guard) {
        if (checkGuard(guard)) {
            mdfSetValue("origFileName", fileName);
        }
    }

    @Override
    public String mdfGetOrigFileName() {
        return (String) mdfGetValue("origFileName");
    }

    @Override
    public void mdfSetFileSize(long size, Object guard) {
        if (checkGuard(guard)) {
            // The long is boxed to a Long, which mdfGetFileSize casts back and unboxes. If the
            // feature holds null, that unboxing throws NullPointerException.
            mdfSetValue("fileSize", size);
        }
    }

    @Override
    public long mdfGetFileSize() {
        return ((Long) mdfGetValue("fileSize")).longValue();
    }

    @Override
    public void mdfSetFileCreationTime(Date time, Object guard) {
        if (checkGuard(guard)) {
            mdfSetValue("origDate", time);
        }
    }

    @Override
    public Date mdfGetFileCreationTime() {
        return (Date) mdfGetValue("origDate");
    }

    @Override
    public void mdfSetFileLastModificationTime(Date time, Object guard) {
        if (checkGuard(guard)) {
            mdfSetValue("changeDate", time);
        }
    }

    @Override
    public Date mdfGetFileLastModificationTime() {
        // changeDate may be held either as a Date or as text, so both forms are accepted here.
        Object result = mdfGetValue("changeDate");
        if (result instanceof Date)
            return (Date) result;
        else if (result instanceof String) {
            try {
                // The text is parsed with the default-locale DateFormat. Text it cannot parse
                // yields the current time rather than an exception.
                return DateFormat.getInstance().parse((String) result);
            } catch (ParseException ex) {
                return new Date(System.currentTimeMillis());
            }
        }
        // Reached only for values that are neither Date nor String. A null gives null; any other
        // type makes the cast throw ClassCastException.
        return (Date) mdfGetValue("changeDate");
    }

    @Override
    public void mdfSetCheckSum(String checkSum, Object guard) {
        if (checkGuard(guard)) {
            mdfSetValue("checkSum", checkSum);
        }
    }

    @Override
    public String mdfGetCheckSum() {
        return (String) mdfGetValue("checkSum");
    }

    @Override
    public ResourceResult mdfReattachFile(File file) {
        // The manager is reached through mdfGetOutermostPackage() and receives the file's absolute
        // path together with this object.
        MDFFileAttachParamter paramter = new MDFFileAttachParamter(file.getAbsolutePath(), this);
        IMDFFileManager fileManager = this.mdfGetOutermostPackage().getFileManager();

        if (fileManager != null) {
            return fileManager.attachFile2MDFFileObject(paramter);
        }
        return new ResourceResult(ResourceResult.ResultType.ERROR, "filemanager not found");
    }

	@Override
	public boolean isInTransfer() {
		return inTransferFlag.get();
	}

	@Override
	public boolean setInTransfer() {
		// Returns true only for the caller that switches the flag from false to true. If two
		// threads race, exactly one gets true.
		return inTransferFlag.compareAndSet(false, true);
	}

	@Override
	public boolean resetInTransfer() {
		// Returns false if no transfer was marked, so a double reset can be detected.
		return inTransferFlag.compareAndSet(true, false);
	}

	@Override
	public boolean hasNewerVersion() {
		return newerVersionFlag.get();
	}

	@Override
	public boolean setHasNewVersion() {
		// Same transition rule as setInTransfer: true only for the call that actually sets the
		// flag.
		return newerVersionFlag.compareAndSet(false, true);
	}

	@Override
	public boolean resetHasNewerVersion() {
		return newerVersionFlag.compareAndSet(true, false);
	}


}
