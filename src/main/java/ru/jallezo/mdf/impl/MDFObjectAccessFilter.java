package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Hides model objects the current user may not read while the package's rights management is
 * active; each hidden object is reported to the refused-action listeners.
 */
public class MDFObjectAccessFilter {

	private final MDFOutermostPackageImpl _repository;

	public MDFObjectAccessFilter(MDFOutermostPackageImpl repository) {
		_repository = repository;
	}

	/**
	 * @return the value, or null if it is an object without read access
	 */
	public <T> T filter(T value) {
		if (value instanceof MDFObject && _repository.isRightsManagementActive() && !((MDFObject) value).hasReadAccess()) {
			_repository.fireRefuseActionObjectAccess((MDFObject) value);
			return null;
		}
		return value;
	}
}
