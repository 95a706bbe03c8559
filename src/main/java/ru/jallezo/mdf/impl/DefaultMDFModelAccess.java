package ru.jallezo.mdf.impl;

import almeRel.IdentifiedElement;
import vellavex.authentication.ILogin;
import vellavex.mdf.IMDFDatabaseSupportKnowledge;
import vellavex.mdf.IMDFDynamicLoadService;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.filesupport.IMDFFileManager;

/**
 * Model access of a package without repository: it works offline, holds only the context, and
 * has no login, file manager or dynamic load. No object is stored in a data base, so every
 * object counts as new and none is locked by the current user.
 */
public class DefaultMDFModelAccess<T_Object, T_Attribute> implements IMDFModelAccess<T_Object, T_Attribute> {

	private IdentifiedElement _context;

	@Override
	public IdentifiedElement getContext() {
		return _context;
	}

	@Override
	public void setContext(IdentifiedElement context) {
		_context = context;
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public boolean isInOfflineMode() {
		return true;
	}

	@Override
	public ILogin getLoginInfo() {
		return null;
	}

	@Override
	public IMDFFileManager getFileManager() {
		return null;
	}

	@Override
	public IMDFDynamicLoadService getDynamicLoadService() {
		return null;
	}

	@Override
	public IMDFDatabaseSupportKnowledge getDatabaseSupportKnowledge() {
		return () -> false;
	}

	@Override
	public boolean isLockedByCurrentUser(String xmiId) {
		return false;
	}

	@Override
	public boolean isNewObject(String xmiId) {
		return true;
	}
}
