package vellavex.mdf.xmisynchronize;

import vellavex.mdf.bridge.IMDFModelBridge;

import org.eclipse.core.runtime.IStatus;
import org.xml.sax.ContentHandler;

/**
 * The interface of the reader used to read the
 * content out of a xmi File
 */
public interface IMDFXMIReaderHandler extends ContentHandler
{
  /**
   * Returns the reference to the MDF model bridge used.
   *
   * @return The MDF model trigger instance needed to send data
   * to the MDF model.
   */
  IMDFModelBridge<?,?,?> getBridge();

  /**
   * Initiates the end of the reading process.
   */
  void contentFinished();

  /**
   * Returns the status of the current handler.
   *
   * @return A status with severity OK if the handler has finished without errors, otherwise a status with additional
   * information.
   */
  IStatus getHandlerStatus();
}
