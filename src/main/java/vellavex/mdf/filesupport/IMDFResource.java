package vellavex.mdf.filesupport;

import java.io.File;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * A file of the file repository and its local copy.
 */
public interface IMDFResource {

    MDFFile getMDFFile();

    File getFile();

    String getFileName();

    boolean hasLocalCopy();

    String getCheckSum();

    long getSize();
}
