// Stands in for the repository server's model access (IMDFModelAccess): login, context, offline mode and the server's services.
package vellavex.mdf.stub;

import java.io.File;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.DefaultMDFModelAccess;
import vellavex.authentication.ILogin;
import vellavex.mdf.IMDFDynamicLoadService;
import vellavex.mdf.filesupport.IMDFFileManager;

/**
 * Model access of a client repository to a server made of a second repository (its objects) and a
 * folder (its files in files/, its rich texts in richtexts/, local copies of files in local/). Like the
 * offline default it keeps the context and knows no revisions.
 */
public class StubModelAccess extends DefaultMDFModelAccess<Object, Object> {

	private final MDFOutermostPackage _client;

	private final MDFOutermostPackage _server;

	private final ILogin _login;

	private final StubDynamicLoadService _dynamicLoadService;

	private final StubRichTextTransferService _richTextTransferService;

	private final StubFileManager _fileManager;

	private boolean _offline;

	public StubModelAccess(MDFOutermostPackage client, MDFOutermostPackage server, File folder, ILogin login) {
		_client = client;
		_server = server;
		_login = login;
		_dynamicLoadService = new StubDynamicLoadService(server, client);
		_richTextTransferService = new StubRichTextTransferService(new File(folder, "richtexts"));
		_fileManager = new StubFileManager(this, new File(folder, "files"), new File(folder, "local"), _richTextTransferService);
	}

	public void setOfflineMode(boolean offline) {
		_offline = offline;
	}

	public StubRichTextTransferService getRichTextTransferService() {
		return _richTextTransferService;
	}

	@Override
	public boolean isConnected() {
		return !_offline;
	}

	@Override
	public boolean isInOfflineMode() {
		return _offline;
	}

	@Override
	public ILogin getLoginInfo() {
		return _login;
	}

	@Override
	public IMDFFileManager getFileManager() {
		return _fileManager;
	}

	@Override
	public IMDFDynamicLoadService getDynamicLoadService() {
		return _dynamicLoadService;
	}

	/**
	 * The current user holds the lock of every object checked out in the client.
	 */
	@Override
	public boolean isLockedByCurrentUser(String xmiId) {
		MDFObject object = _client.getElementByXmiId(xmiId);
		return object != null && object.mdfIsCheckedOut();
	}

	@Override
	public boolean isNewObject(String xmiId) {
		return _server.getElementByXmiId(xmiId) == null;
	}
}
