package vellavex.mdf.filesupport.richtext.operations;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Moves rich texts between the local rich text database and the repository.
 */
public interface RichTextTransferOperation {
	IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException;
}
