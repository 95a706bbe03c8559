package vellavex.mdf.filesupport;

import org.eclipse.core.runtime.IPath;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Knows the local folders of the files of a model.
 */
public interface IFileLocationManager {

    IPath getDefaultFileFolder(MDFOutermostPackage outermostPackage);

    IPath readLocation(MDFFile file, boolean fromBackup, IPath backupFolder);
}
