package vellavex.mdf.filesupport.richtext;

import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Loads rich texts from the repository.
 */
public interface IRichTextTransferService {

    void loadRichTextFromDB(MDFRichText richText);
}
