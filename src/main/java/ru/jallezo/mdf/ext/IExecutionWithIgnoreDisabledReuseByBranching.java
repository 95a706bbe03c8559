package ru.jallezo.mdf.ext;

/**
 * A running execution that ignores disabled reuse by branching; close ends it.
 */
public interface IExecutionWithIgnoreDisabledReuseByBranching extends IIgnoreDisabledReuseByBranching {

	void close();
}
