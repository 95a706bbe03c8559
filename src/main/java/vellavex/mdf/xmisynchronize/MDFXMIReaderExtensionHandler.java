/*
 * Reads the xmi.extensions entries of an XMI document and records them on the bridge's generic
 * extent: branch names keyed by UUID, context UUID replacements, and checkout flags for elements
 * it can find by UUID. Each recognized element name is matched with or without the "UML:" prefix,
 * and any other element is ignored. Missing required attributes are added to _errors instead of
 * being thrown, so reading goes on. contentFinished does no deferred work, so each entry takes
 * effect as soon as its element starts.
 */
package vellavex.mdf.xmisynchronize;

import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.utilities.status.ResultStatus;

import java.text.MessageFormat;

import almeRel.CheckoutStatusObject;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;

public class MDFXMIReaderExtensionHandler extends AbstractMDFXMIReaderHandler {
	/**
	 * Constructor.
	 * @param bridge Backward reference.
	 */
	public MDFXMIReaderExtensionHandler(IMDFModelBridge<?, ?, ?> bridge) {
		this.bridge = bridge;
	}
	
	/**
	 * Backward reference.
	 */
	private final IMDFModelBridge<?, ?, ?> bridge;
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		/**
		 * process the known extension entries, ignore all others
		 */
		if ("UML:Branch2UUID".equals(localName) || "Branch2UUID".equals(localName)) {
			String uuid = null;
			String branchName = null;
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				if ("uuid".equals(attributes.getQName(i))) {
					uuid = attributes.getValue(i);
				} else if ("branch".equals(attributes.getQName(i))) {
					branchName = attributes.getValue(i);
					// An empty branch attribute is stored as null, so branch="" and a missing
					// branch attribute are recorded the same way.
					if (branchName.length() == 0) {
						branchName = null;
					}
				}
			}
			// Only uuid is required; a null branchName is still passed on to addBranchUuid2Name.
			if (uuid == null) {
				_errors.add(ResultStatus.createError(MessageFormat.format("Missing uuid in xmi.extensions: uuid = {0}, branch = {1}", uuid, branchName)));
			} else {
				bridge.getGenericExtend().addBranchUuid2Name(uuid, branchName);
			}
		} else if ("UML:ContextUUIDReplacements".equals(localName) || "ContextUUIDReplacements".equals(localName)) {
			String originalUUID = null;
			String replacementUUID = null;
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				if ("originaluuid".equals(attributes.getQName(i))) {
					originalUUID = attributes.getValue(i);
				} else if ("replacementuuid".equals(attributes.getQName(i))) {
					replacementUUID = attributes.getValue(i);
				}
			}
			// Both UUIDs must be present; if either is missing, an error naming the two values as
			// found is logged and nothing is recorded.
			if (replacementUUID != null && originalUUID != null) {
				bridge.getGenericExtend().addContextUUIDReplacementFor(originalUUID, replacementUUID);
			} else {
				_errors.add(ResultStatus.createError(MessageFormat.format("Missing original-uuid/replacement-uuid in xmi.extensions: uuid = {0}, branch = {1}",
						originalUUID, replacementUUID)));
			}
		} else if ("UML:UUID2CheckoutStatus".equals(localName) || "UUID2CheckoutStatus".equals(localName)) {
			String uuid = null;
			String checkedOutValue = null;
			boolean checkedOutFlag = true;
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				if ("uuid".equals(attributes.getQName(i))) {
					uuid = attributes.getValue(i);
				} else if ("checkedOut".equals(attributes.getQName(i))) {
					checkedOutValue = attributes.getValue(i);
					// Any value other than exactly "false" counts as checked out, so "FALSE" or ""
					// gives true, and a missing checkedOut attribute also leaves the flag at true.
					checkedOutFlag = !Boolean.FALSE.toString().equals(checkedOutValue);
				}
			}
			if (uuid == null) {
				_errors.add(ResultStatus.createError(MessageFormat.format("Missing uuid/checkOutFlag in xmi.extensions:"
						+ " uuid = <null>, checkedout = {0}", checkedOutValue)));
			} else {
				MDFObject element = bridge.getGenericExtend().getElementByUUID(uuid);
				// An unknown UUID is skipped without an error, unlike a missing uuid attribute.
				if (element != null) {
					((CheckoutStatusObject) element).setCheckoutStatus(checkedOutFlag);
				}
			}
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
