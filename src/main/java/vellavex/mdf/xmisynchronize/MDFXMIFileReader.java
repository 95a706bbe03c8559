package vellavex.mdf.xmisynchronize;

import vellavex.log.Log;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.filesupport.importexport.FileExportImportHelper;
import vellavex.utilities.UtilitiesAccess;
import vellavex.utilities.fileaccess.ExtendedModelArchiveFile;
import vellavex.utilities.fileaccess.FileUtil;
import vellavex.utilities.fileaccess.IFileReader;
import vellavex.utilities.io.ZIPUtil;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.MultiResultStatus;

import com.elredor.generalStore.model.MDFIncorrectSerializationException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * This class supports the reading of the
 * data out of a file.
 */
public class MDFXMIFileReader extends DefaultHandler
{
  /**
   * The reference to the mdf model trigger.
   */
  private IMDFModelBridge<?, ?, ?> bridge;

  /**
   * The reference to the current handler.
   */
  private IMDFXMIReaderHandler currentHandler = null;

  /**
   * Aggregated status of the different MDFXMIReaderHandlers used.
   */
  private MultiStatus readStatus = null;

  /**
   * Remembers wether the model was read from cache file or not.
   */
  private boolean readFromCache = false;

  /**
   * Flag to determine wether revision/branch fix shall be performed or not.
   */
  private boolean fixRevisionBranch = false;

  /**
   * The classes a model cache holds: strings, numbers, dates, lists of them and the metamodels' enums.
   */
  private static final ObjectInputFilter CACHE_VALUES = ObjectInputFilter.Config.createFilter("java.lang.*;java.math.*;java.util.ArrayList;java.util.Date;!*");

  private static final ObjectInputFilter CACHE_CLASSES = info -> info.serialClass() != null && Enum.class.isAssignableFrom(info.serialClass())
      ? ObjectInputFilter.Status.ALLOWED : CACHE_VALUES.checkInput(info);

  /**
   * Reads all data from a file.
   *
   * @param file         The file to read
   * @param monitor      Progress monitor.
   * @return The Status resulting from the read of the model, which contains the MDFOutermostPackage containing the read
   * model and a collection of issue occurred.
   * @throws MDFXMIReaderException In case of an error one can not recover.
   */
  public IResultStatus<MDFObject> read(File file, IProgressMonitor monitor)
      throws MDFXMIReaderException
  {
    ExtendedModelArchiveFile modelArchive = null;
    try
    {
      readStatus = new MultiStatus(
          "vellavex.mdf", IStatus.OK, MessageFormat.format("Reading model from file {0}", file.getAbsolutePath()), null);
      IFileReader input = null;
      boolean isZIP = ZIPUtil.isZipArchive(file);
      if (isZIP)
      {
        modelArchive = new ExtendedModelArchiveFile(file);

        // try to deserialize mdf model from cache file of the archive
        if (modelArchive.getCacheFileInputStream() != null)
        {
          try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(modelArchive.getCacheFileInputStream())))
          {
            ois.setObjectInputFilter(CACHE_CLASSES);
            try
            {
              this.bridge = MDFOutermostPackageImpl.readFromSerializedCache(ois).getBridge();
              readFromCache = true;
            }
            catch (ClassNotFoundException|IOException ex)
            {
              Log.logException("Error while reading model from Cache file - reading will be continued by reading model from XMI", ex);
            }
            catch (MDFIncorrectSerializationException ex)
            {
              // cache content is not usable - the model is read from XMI.
            }
          }
        }
        input = modelArchive.getModelReader();
      }
      else
      {
        input = UtilitiesAccess.getFileReaderFactory().createFileReader(file, true);
      }

      if (!readFromCache)
      {
        XMLReader parser = XMLReaderFactory.createXMLReader();
        // do not resolve external entities
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setContentHandler(this);
        parser.parse(new InputSource(input.getReader()));
      }

      // Import all richttexts.
      if (isZIP)
      {
        FileExportImportHelper.importAllRichTexts(file, bridge.getGenericExtend().getRichTextWorkspaceDirectory()
            .getAbsolutePath(), monitor);
      }

      // ensure that we only have one root
      Set<MDFObject> roots = bridge.getGenericExtend().getRoots();
      if (roots.size() != 1)
      {
        MultiResultStatus<MDFObject> status;
        if (roots.isEmpty())
        {
          status = MultiResultStatus.createError(
              null, MessageFormat.format("Could not read model from file {0}", file.getAbsolutePath()), null);
        }
        else
        {
          status = MultiResultStatus.createError(
              roots.iterator().next(), MessageFormat.format("There are multiple roots after reading from file {0}", file.getAbsolutePath()), null);
        }
        status.addAll(readStatus);
        return status;
      }
      else
      {
        MDFObject root = roots.iterator().next();

        if (!readStatus.isOK())
        {
          MultiResultStatus<MDFObject> status = 
              MultiResultStatus.createError(
                  root, MessageFormat.format("There are errors while reading model from file {0}", file.getAbsolutePath()), null);
          status.addAll(readStatus);
          return status;
        }
        else
        {
          return MultiResultStatus.create(readStatus.getMessage(), root);
        }
      }
    }
    catch (SAXException ex)
    {
      throw new MDFXMIReaderException(MessageFormat.format("Error while reading file {0}", file.getAbsolutePath()), ex);
    }
    catch (IOException ex)
    {
      throw new MDFXMIReaderException(MessageFormat.format("Can not read from File {0}", file.getAbsolutePath()), ex);
    }
    finally
    {
      if (modelArchive != null)
      {
        try
        {
          modelArchive.closeArchive();
        }
        catch (Exception ex)
        {
          Log.logException("Error while closing model archive", ex);
        }
      }
    }
  }

  /**
   * Reads all data from a file.
   *
   * @param url         The url to read
   * @param monitor     Progress monitor
   * @return The status resulting from the read of the model, which contains the MDFOutermostPackage containing the read
   * model and a collection of issue occurred.
   * @throws MDFXMIReaderException In case of an error one can not recover.
   */
  public IResultStatus<MDFObject> read(URL url, IProgressMonitor monitor)
      throws MDFXMIReaderException
  {
    try
    {
      if (ZIPUtil.isZipArchive(url) || "file".equals(url.getProtocol()))
      {
        return read(FileUtil.getFile(url), monitor);
      }
    }
    catch (IOException ex)
    {
      throw new MDFXMIReaderException(MessageFormat.format("Can not read from URL {0}", url.toString()), ex);
    }
    throw new MDFXMIReaderException(MessageFormat.format("Can not read from URL {0}", url));
  }

  /**
   * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String,
   * org.xml.sax.Attributes)
   */
  @Override
  public void startElement(String namespaceURI, String localName,
                           String qName, Attributes atts) throws SAXException
  {
    if (IGXMIConstants.XMI_ELEM_HEADER.equals(localName))
    {
      currentHandler = new MDFXMIReaderHeaderHandler();
    }
    else if (IGXMIConstants.XMI_ELEM_CONTENT.equals(localName))
    {
      if (currentHandler != null && currentHandler.getBridge() != null)
      {
        currentHandler.contentFinished();
        readStatus.addAll(currentHandler.getHandlerStatus());
        bridge = currentHandler.getBridge();
        currentHandler = new MDFXMIReaderContentHandler(bridge, fixRevisionBranch);
      }
      else
      {
        throw new SAXException("Bridge not initialized - can not read model");
      }
    }
    else if (IGXMIConstants.XMI_ELEM_EXTENSIONS.equals(localName))
    {
      if (currentHandler != null && currentHandler.getBridge() != null)
      {
        currentHandler.contentFinished();
        readStatus.addAll(currentHandler.getHandlerStatus());
        currentHandler = new MDFXMIReaderExtensionHandler(bridge);
      }
      else
      {
        throw new SAXException("Bridge not initialized - can not read model");
      }
    }
    else
    {
      if (currentHandler != null)
      {
        currentHandler.startElement(namespaceURI, localName, qName, atts);
      }
    }
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException
  {
    if (currentHandler != null)
    {
      currentHandler.endElement(namespaceURI, localName, qName);
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    if (currentHandler != null)
    {
      currentHandler.characters(ch, start, length);
    }
  }

  @Override
  public void endDocument() throws SAXException
  {
    if (currentHandler != null)
    {
      currentHandler.contentFinished();
      readStatus.addAll(currentHandler.getHandlerStatus());
    }

    super.endDocument();
  }

  /**
   * Returns a flag that returns true if the model was read from cache file and false if model was read from XMI file.
   *
   * @return a flag that returns true if the model was read from cache file and false if model was read from XMI file.
   */
  public boolean modelReadFromCache()
  {
    return readFromCache;
  }

  /**
   * Returns a flag that indicates wether revision/branch fix shall be performed.
   *
   * @return flag that indicates wether revision/branch fix shall be performed.
   */
  public boolean isFixRevisionBranch()
  {
    return fixRevisionBranch;
  }

  /**
   * Sets flag that indicates wether revision/branch fix shall be performed.
   *
   * @param value flag that indicates wether revision/branch fix shall be performed.
   */
  public void setFixRevisionBranch(boolean value)
  {
    fixRevisionBranch = value;
  }
}
