package ru.jallezo.mdf.ext;

/**
 * A running execution that ignores check-in states and locks; close ends it.
 */
public interface IExecutionWithIgnoreCheckInStatesAndLocks extends IIgnoreCheckInStatesAndLocksResult {

	void close();
}
