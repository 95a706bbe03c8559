package vellavex.mdf.filesupport;

import vellavex.mdf.filesupport.importexport.FileExportResult;
import vellavex.mdf.filesupport.richtext.RichTextExportResult;
import vellavex.mdf.filesupport.richtext.RichTextImportResult;

/**
 * Shows the results of file exports and imports to the user.
 */
public interface IFileActionsInfoViewPrinter {

    void mergeAndPrintExportResults(RichTextExportResult richTextResult, FileExportResult fileResult);

    void printRichTextImportResult(RichTextImportResult result);

    void resetShowFileActionQuestionWithToggle();
}
