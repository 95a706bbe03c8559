/*
 * Receives the progress of a task as a total amount of work, increments of work, and its
 * completion.
 */
package com.elredor.generalStore.utilities;

public interface GProgressMonitor {
	void beginTask(String name, int totalWork);

	void worked(int work);

	void done();
}
