package ru.jallezo.mdf.ext;

/**
 * What was collected while check-in states and locks were ignored.
 */
public interface IIgnoreCheckInStatesAndLocksResult {

	MDFObjectWrapper getMDFObjectWrapper(String key);

	void validateMissingStates();
}
