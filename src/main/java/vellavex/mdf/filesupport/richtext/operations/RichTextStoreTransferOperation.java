/*
 * Stores a list of rich texts through the transfer service, one after another, and returns the
 * file ids the service reports as an OK result. The monitor advances one unit per text, and a
 * missing service yields an error status.
 */
package vellavex.mdf.filesupport.richtext.operations;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

import vellavex.mdf.MDFActivator;
import vellavex.mdf.filesupport.richtext.IRichTextTransferService;
import vellavex.mdf.filesupport.richtext.StorableRichText;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.ResultStatus;

/**
 * Stores rich texts in the repository. The result holds the file ids they are stored under.
 */
public class RichTextStoreTransferOperation implements RichTextTransferOperation {
	private final String label;

	private final List<StorableRichText> richTexts;

	/**
	 * Passed unchanged to every store call; per the service contract, it makes the service report
	 * each text's present file id.
	 */
	private final boolean keepFileId;

	public RichTextStoreTransferOperation(String label, List<StorableRichText> richTexts, boolean keepFileId) {
		this.label = label;
		this.richTexts = richTexts;
		this.keepFileId = keepFileId;
	}

	@Override
	public IResultStatus<Set<String>> execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		IRichTextTransferService service = MDFActivator.getDefault().getRichTextTransferService();
		if (service == null) {
			return ResultStatus.createError("No rich text transfer service - can not store rich texts");
		}
		// A set, so an id returned more than once is kept once: three texts stored under a, a and
		// b give {a, b}.
		Set<String> storedIds = new HashSet<String>();
		monitor.beginTask(label, richTexts.size());
		try {
			for (StorableRichText richText : richTexts) {
				storedIds.add(service.storeRichTextInDB(richText, keepFileId));
				monitor.worked(1);
			}
		} catch (RuntimeException e) {
			// A runtime failure stops at that text and is rethrown wrapped with the label; ids
			// gathered before it are not returned.
			throw new ExecutionException(label, e);
		} finally {
			monitor.done();
		}
		return ResultStatus.createOK(storedIds);
	}
}
