package vellavex.mdf.filesupport.richtext;

import ru.jallezo.mdf.impl.MDFRichText;

/**
 * The file of a rich text in the file repository.
 */
public interface IRichTextResource {

    MDFRichText getRichText();
}
