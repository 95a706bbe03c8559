package vellavex.deltamodel;

import java.io.Serializable;

/**
 * UUID and xmi id of an object, kept when the object itself is gone.
 */
public class ObjectData implements Serializable {

	private static final long serialVersionUID = 2735104976235190734L;

	private final String uuid;

	private final String xmiid;

	public ObjectData(String uuid, String xmiid) {
		this.uuid = uuid;
		this.xmiid = xmiid;
	}

	public String getUuid() {
		return uuid;
	}

	public String getXmiid() {
		return xmiid;
	}
}
