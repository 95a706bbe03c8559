package ru.jallezo.mdf.ext.undo;

/**
 * Records the undoable steps of a repository. A repository has at most one.
 */
public interface MDFUndoManager {

	void enlistUndo(MDFUndoableAction action);

	boolean isUndoing();

	boolean isRedoing();

	boolean isMerging();
}
