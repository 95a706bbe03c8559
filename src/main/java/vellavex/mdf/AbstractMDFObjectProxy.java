package vellavex.mdf;

/**
 * Stands in a relation or an index map for a model object that is not loaded or may not be read; it knows the
 * object only by its UUID and xmi id.
 */
public abstract class AbstractMDFObjectProxy {

	private final String _uuid;

	private final String _xmiid;

	protected AbstractMDFObjectProxy(String uuid, String xmiid) {
		_uuid = uuid;
		_xmiid = xmiid;
	}

	public String getUuid() {
		return _uuid;
	}

	public String getXmiid() {
		return _xmiid;
	}
}
