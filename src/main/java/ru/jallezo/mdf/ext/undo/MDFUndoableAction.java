package ru.jallezo.mdf.ext.undo;

/**
 * One step an undo manager can undo and redo.
 */
public interface MDFUndoableAction {

	void undo();

	void redo();
}
