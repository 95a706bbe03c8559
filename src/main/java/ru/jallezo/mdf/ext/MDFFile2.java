package ru.jallezo.mdf.ext;

import java.util.Date;

/**
 * The file attributes of a generated file class, as the XMI writer reads them.
 */
public interface MDFFile2 {

	String getFileID();

	String getOrigFileName();

	long getFileSize();

	String getCheckSum();

	Date getFileCreationTime();

	Date getFileLastModificationTime();
}
