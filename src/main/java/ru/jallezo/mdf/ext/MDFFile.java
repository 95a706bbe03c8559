/*
 * Model object for an attached file. It exposes the file as a resource, and one overload takes a
 * force-transfer switch. It holds the file metadata (id, original name, size, creation and
 * modification times, checksum) as getters paired with setters that each take an extra guard
 * argument. Two flags, in-transfer and has-newer-version, each have a query plus set and reset
 * methods returning booleans. Reattaching takes a plain java.io.File and reports back a resource
 * result.
 */
package ru.jallezo.mdf.ext;

import java.io.File;
import java.util.Date;
import java.util.List;

import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.filesupport.ResourceResult;

/**
 * A model object that stands for an attached file. The setters take the repository's file
 * manager as guard.
 */
public interface MDFFile extends MDFObject {

	/**
	 * An extension a file object offers.
	 */
	public interface MDFFileExtension {
	}

	IMDFResource getFile();

	IMDFResource getFile(boolean forceTransfer);

	List<MDFFileExtension> mdfGetFileExtensions();

	boolean mdfIsSystemAttribute(String attrName);

	void mdfSetFileID(String fileID, Object guard);

	String mdfGetFileID();

	void mdfSetOrigFileName(String fileName, Object guard);

	String mdfGetOrigFileName();

	void mdfSetFileSize(long size, Object guard);

	long mdfGetFileSize();

	void mdfSetFileCreationTime(Date time, Object guard);

	Date mdfGetFileCreationTime();

	void mdfSetFileLastModificationTime(Date time, Object guard);

	Date mdfGetFileLastModificationTime();

	void mdfSetCheckSum(String checkSum, Object guard);

	String mdfGetCheckSum();

	ResourceResult mdfReattachFile(File file);

	boolean isInTransfer();

	boolean setInTransfer();

	boolean resetInTransfer();

	boolean hasNewerVersion();

	boolean setHasNewVersion();

	boolean resetHasNewerVersion();
}
