package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Hears about undo or redo steps that could not be carried out.
 */
public interface IMDFInvalidUndoRedoActionListener {

	public enum ErrorType {
		SOURCE_OBJECT_REMOVED
	}

	void invalidUndoRedoAction(MDFObject object, ErrorType errorType);
}
