package vellavex.mdf.xmisynchronize;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An abstract class for a {@link IMDFXMIReaderHandler} that maintains an error list and is able to packe it into one {@link IStatus}.
 */
public abstract class AbstractMDFXMIReaderHandler extends DefaultHandler implements IMDFXMIReaderHandler
{
  protected List<IStatus> _errors;

  public AbstractMDFXMIReaderHandler()
  {
    _errors = new ArrayList<IStatus>();
  }

  @Override
  public IStatus getHandlerStatus()
  {
    if (!_errors.isEmpty())
    {
      MultiStatus status = new MultiStatus(
          "vellavex.mdf", IStatus.ERROR, "Error(s) while reading content part of model file", null);
      for (IStatus error : _errors)
      {
        status.add(error);
      }
      return status;
    }
    else
    {
      return Status.OK_STATUS;
    }
  }
}
