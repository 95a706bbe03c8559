/*
 * Callback set for refused actions: each kind of refusal has its own method and receives an action
 * object describing it.
 */
package ru.jallezo.mdf.ext.event;

/**
 * Hears about actions the repository refused.
 */
public interface IMDFRefusedActionListener {

	/**
	 * Whether only the refusals of the thread that registered this listener are of interest.
	 */
	boolean monitorCallingThreadOnly();

	void refusedObjectChange(MDFRefusedObjectChangeAction action);

	/**
	 * refusedObjectAccess is overloaded on the action type, so the static type at the call site
	 * picks which method runs.
	 */
	void refusedObjectAccess(MDFRefusedObjectAccessAction action);

	void refusedObjectAccess(MDFRefusedObjectProxyAccessAction action);

	void refusedMetaClassChange(MDFRefusedMetaClassChangeAction action);

	void refusedMetaClassAccess(MDFRefusedMetaClassAccessAction action);

	/**
	 * Feature changes are the only refusals that also carry a separate RefuseReason.
	 */
	void refusedFeatureChange(MDFRefusedFeatureChangeAction action, RefuseReason reason);

	void refusedFeatureAccess(MDFRefusedFeatureAccessAction action);

	void refusedDueReadOnly(MDFRefusedReadOnlyAction action);

	void refusedDueMissingLock(MDFRefusedMissingLockAction action);

	void refusedDueMissingSharedLock(MDFRefusedMissingSharedLockAction action);

	void refusedDueAlreadyDeleted(MDFRefusedAlreadyDeletedAction action);

	void refusedDueNoDynamicLoadInOffline(MDFRefusedNoDynamicLoadInOfflineAction action);

	void refusedCreationAccess(MDFRefusedCreationAccessAction action);
}
