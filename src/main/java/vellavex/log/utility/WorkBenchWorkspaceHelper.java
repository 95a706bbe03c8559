// Workspace folder: system property "mdf.workspace", else <java.io.tmpdir>/mdf-workspace.
package vellavex.log.utility;

import java.io.File;

public final class WorkBenchWorkspaceHelper {
	/**
	 * The folder <code>subPath</code> in the workspace folder, as an absolute path; with <code>create</code> it is made if missing.
	 */
	public static File getWorkspaceFolderAsFile(String subPath, boolean create) {
		String workspace = System.getProperty("mdf.workspace");
		File root = (workspace != null) ? new File(workspace) : new File(System.getProperty("java.io.tmpdir"), "mdf-workspace");
		File folder = new File(root, subPath).getAbsoluteFile();
		if (create) {
			folder.mkdirs();
		}
		return folder;
	}
}
