/*
 * Loads rich texts as a progress-reporting operation. It gets the transfer service from the
 * activator and asks it to load the rich text of each resource in turn. The monitor advances one
 * unit per resource.
 */
package vellavex.mdf.filesupport.richtext.operations;

import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import vellavex.mdf.MDFActivator;
import vellavex.mdf.filesupport.richtext.IRichTextResource;
import vellavex.mdf.filesupport.richtext.IRichTextTransferService;
import vellavex.utilities.status.ResultStatus;

/**
 * Loads the rich texts of the resources from the repository into the local rich text database.
 */
public class RichTextLoadTransferOperation implements RichTextTransferOperation {
	private final String label;

	private final Set<IRichTextResource> resources;

	public RichTextLoadTransferOperation(String label, Set<IRichTextResource> resources) {
		this.label = label;
		this.resources = resources;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		IRichTextTransferService service = MDFActivator.getDefault().getRichTextTransferService();
		// Without a service nothing is loaded, and an error status is returned instead of an
		// exception.
		if (service == null) {
			return ResultStatus.createError("No rich text transfer service - can not load rich texts");
		}
		monitor.beginTask(label, resources.size());
		try {
			for (IRichTextResource resource : resources) {
				service.loadRichTextFromDB(resource.getRichText());
				monitor.worked(1);
			}
		} catch (RuntimeException e) {
			// A runtime failure of any load stops the loop at that resource and is rethrown
			// wrapped, with the label as message.
			throw new ExecutionException(label, e);
		} finally {
			// Runs on success and on failure alike, so the monitor is closed whichever way the
			// loop ends.
			monitor.done();
		}
		return Status.OK_STATUS;
	}
}
