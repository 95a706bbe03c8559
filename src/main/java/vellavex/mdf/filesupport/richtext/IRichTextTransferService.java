package vellavex.mdf.filesupport.richtext;

import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Loads rich texts from the repository and stores them there.
 */
public interface IRichTextTransferService {

    void loadRichTextFromDB(MDFRichText richText);

    /**
     * @return the file id the rich text is stored under; with <code>keepFileId</code> its present one
     */
    String storeRichTextInDB(StorableRichText richText, boolean keepFileId);
}
