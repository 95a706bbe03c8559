package vellavex.mdf.filesupport.richtext;

/**
 * The file of a rich text in the file repository.
 */
public interface IRichTextResource {
}
