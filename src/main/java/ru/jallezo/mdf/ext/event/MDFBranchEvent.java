/*
 * Event that holds a branch uuid together with the branch's old and new name.
 */
package ru.jallezo.mdf.ext.event;

import java.util.EventObject;

/**
 * A branch got a new name.
 */
public class MDFBranchEvent extends EventObject {

	private final String _newName;

	private final String _branchUUID;

	private final String _oldName;

	/**
	 * Argument order is new name, uuid, then old name; swapping the two name strings still
	 * compiles.
	 */
	public MDFBranchEvent(Object source, String newName, String branchUUID, String oldName) {
		super(source);
		_newName = newName;
		_branchUUID = branchUUID;
		_oldName = oldName;
	}
}
