package ru.jallezo.mdf.impl;

/**
 * States a callable can be wrapped into by MDFOutermostPackageImpl.runWithStates.
 */
public enum RunStates {
	AUTHORITY_MANAGEMENT_DISABLED,
	/** Its argument in the state arguments is the IAdaptable monitor of the transaction */
	TRANSACTIONAL,
	REPOSITORY_LOCKED,
	SYNC_CONTAINERS_DISABLED,
	DYNAMIC_LOAD_DISABLED,
	LOCAL_REUSE_SEQUENCE_RECALCULATION_DISABLED
}
