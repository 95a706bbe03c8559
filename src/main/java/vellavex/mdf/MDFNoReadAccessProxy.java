package vellavex.mdf;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Proxy of an object the current user may not read; it keeps the object's identity only.
 */
public class MDFNoReadAccessProxy extends AbstractMDFObjectProxy {

	public MDFNoReadAccessProxy(MDFObject object) {
		super(object.getUUID(), object.getXMIID());
	}
}
