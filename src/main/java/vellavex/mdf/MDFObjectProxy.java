package vellavex.mdf;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Proxy of an object that is loaded on demand (dynamic load); one of UUID and xmi id may be null.
 */
public class MDFObjectProxy extends AbstractMDFObjectProxy {

	public MDFObjectProxy(String uuid, String xmiid) {
		super(uuid, xmiid);
	}

	public MDFObjectProxy(MDFObject object) {
		super(object.getUUID(), object.getXMIID());
	}
}
