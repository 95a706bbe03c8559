package vellavex.mdf.xmisynchronize;

import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.util.HeaderUtilities;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the XMI header. The bridge stays null until an XMI.metamodel element has been seen.
 */
public class MDFXMIReaderHeaderHandler extends AbstractMDFXMIReaderHandler {
	/**
	 * Backward reference.
	 */
	private IMDFModelBridge<?,?,?> bridge;

	/**
	 * Set when an xmi.notice element starts, so that its text gets checked.
	 */
	private boolean noticePending = false;

	/**
	 * Text of the current xmi.notice element, collected across characters() calls.
	 */
	private final StringBuilder noticeText = new StringBuilder();
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
			/* if we have an xmi.metamodel element, create the corresponding metamodel */
			if ("XMI.metamodel".equals(localName)) {
				String version = attributes.getValue("xmi.version");
				String name = attributes.getValue("xmi.name");
				MetamodelIdentifier id = new MetamodelIdentifier(name, version);
				// Builds a bridge for the metamodel name and version. If one is returned, its
				// first root is deleted in context.
				this.bridge = BridgeFactoryHelper.createBridge(MDFActivator.getDefault().getBundle().getBundleContext(), id, true);
				if (this.bridge != null) {
					this.bridge.getGenericExtend().getRoots().iterator().next().mdfDeleteInContext();
				}
			/* if we have a xmi.notice, check its text in characters */
			} else if ("XMI.notice".equals(localName)) {
				noticePending = true;
				noticeText.setLength(0);
			}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (noticePending && "XMI.notice".equals(localName)) {
			noticePending = false;
			if (noticeText.length() > 0) {
				HeaderUtilities.checkNotice(noticeText.toString());
			}
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text of XMI.notice is collected here and checked whole when the element ends.
		if (noticePending) {
			noticeText.append(ch, start, length);
		}
	}
	
	@Override
	public IMDFModelBridge<?, ?, ?> getBridge() {
		return bridge;
	}

	@Override
	public void contentFinished() {
		//nothing to do here
	}
}
