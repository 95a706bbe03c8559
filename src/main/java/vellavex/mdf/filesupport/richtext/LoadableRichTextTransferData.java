package vellavex.mdf.filesupport.richtext;

import java.util.Collection;

import almeRel.IdentifiedElement;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Rich texts to load from the repository.
 */
public class LoadableRichTextTransferData {
	private final Collection<MDFRichText> loadableRichTexts;

	public LoadableRichTextTransferData(Collection<MDFRichText> loadableRichTexts) {
		this.loadableRichTexts = loadableRichTexts;
	}

	public Collection<MDFRichText> getLoadableRichTexts() {
		return loadableRichTexts;
	}

	/**
	 * The id of the repository context of the first text whose package has one, else <code>null</code>.
	 */
	public String getContextId() {
		for (MDFRichText text : loadableRichTexts) {
			MDFOutermostPackage outermostPackage = text.getOutermostPackage();
			IdentifiedElement context = (outermostPackage != null) ? outermostPackage.getDB().getContext() : null;
			if (context != null) {
				return context.getId();
			}
		}
		return null;
	}
}
