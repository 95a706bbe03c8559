package vellavex.mdf.filesupport.richtext;

import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRichText;

/**
 * The rich texts of an object, keyed by attribute name, to store in the repository.
 */
public class StorableRichTextTransferData {
	private final MDFObject owner;

	private final Map<String, MDFRichText> storableRichTexts;

	private final boolean checkOnlyForNotCommitedIds;

	/**
	 * What <code>flag</code> is for is not known from the callers, so it is not used.
	 */
	public StorableRichTextTransferData(MDFObject owner, Map<String, MDFRichText> storableRichTexts, boolean flag, boolean checkOnlyForNotCommitedIds) {
		this.owner = owner;
		this.storableRichTexts = storableRichTexts;
		this.checkOnlyForNotCommitedIds = checkOnlyForNotCommitedIds;
	}

	public MDFObject getOwner() {
		return owner;
	}

	public Map<String, MDFRichText> getStorableRichTexts() {
		return storableRichTexts;
	}

	public boolean isCheckOnlyForNotCommitedIds() {
		return checkOnlyForNotCommitedIds;
	}
}
